/*
 * Holds a user or contact as private fields with plain accessors, alongside status constants, a
 * first-name comparator, a toString and a small wrapper type. Profile data, counts and
 * contact-matching state (contactId, contactStatus, isSelected, isAvailable) sit side by side,
 * with no validation or links between them.
 */
package com.valrenix.afrimus.models;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Serializable with no serialVersionUID, so adding or removing fields changes the computed one.
 * Earlier serialized Users, including authors inside serialized Polls, then no longer read back.
 */
public class User implements Serializable{
    private boolean is_blocked;
    private long id;
    private String email;
    private String phone_number;
    private String first_name;
    private String last_name;
    /**
     * Counts are boxed Integers, so unlike the int and boolean fields they stay null when absent;
     * unboxing a null throws NullPointerException.
     */
    private Integer num_of_polls;
    private String avatar_thumb;
    private boolean is_publisher;
    private String avatar;
    private Integer num_of_following;
    private Integer num_of_followers;
    private boolean is_friend;
    private String brand_name;
    private String created;
    private String birthday;
    private String gender;
    private String last_seen;
    private String unique_code;
    private String auth_token;
    private String location;
    private String username;
    private boolean isSelected;
    private String background_image;
    private String coverImageUri;
    private String avatarUri;
    private String contactId;
    /**
     * Plain int with no range check; setContactStatus stores whatever it is given, including
     * values that match none of the constants below.
     */
    private int contactStatus;
    private boolean isAvailable;
    /**
     * Stored and returned by reference, so edits to the returned array change this user.
     */
    private Interest[] interests;
    private int itemId;


    /**
     * The constants are not contiguous, and nothing in this class ties contactStatus to them.
     */
    public static final int NOT_ON_SPEAK_UP = 0;
    public static final int FOLLOW = 1;
    public static final int FOLLOWING = 2;
    public static final int INVITED = 4;

    /**
     * Orders users by first name, ignoring case, by comparing upper-cased copies. For "alice" and
     * "Bob" it compares "ALICE" with "BOB" and puts alice first, while a raw compareTo would put
     * Bob first because 'B' sorts before 'a'.
     */
    public static Comparator<User> sortUserInAscending = new Comparator<User>() {
        @Override
        public int compare(User lhs, User rhs) {
            // A null first name on either side throws NullPointerException, and upper-casing uses
            // the default locale, so results can shift with the device language.
            return lhs.getFirst_name().toUpperCase().compareTo(rhs.getFirst_name().toUpperCase());
        }
    };


    public String getAvatarUri() {
        return avatarUri;
    }

    public void setAvatarUri(String avatarUri) {
        this.avatarUri = avatarUri;
    }

    public Interest[] getInterests() {
        return interests;
    }

    public void setInterests(Interest[] interests) {
        this.interests = interests;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setIsAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public int getContactStatus() {
        return contactStatus;
    }

    public void setContactStatus(int contactStatus) {
        this.contactStatus = contactStatus;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * isSelected is per-list selection state that is serialized with the user like any other
     * field.
     */
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public String getBackground_image() {
        return background_image;
    }

    public void setBackground_image(String background_image) {
        this.background_image = background_image;
    }

    public String getCoverImageUri() {
        return coverImageUri;
    }

    public void setCoverImageUri(String coverImageUri) {
        this.coverImageUri = coverImageUri;
    }


    public boolean getIs_blocked() {
        return is_blocked;
    }

    public void setIs_blocked(boolean is_blocked) {
        this.is_blocked = is_blocked;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    /**
     * Returns the boxed value; callers assigning it to an int need a null check.
     */
    public Integer getNum_of_polls() {
        return num_of_polls;
    }

    public void setNum_of_polls(Integer num_of_polls) {
        this.num_of_polls = num_of_polls;
    }

    public String getAvatar_thumb() {
        return avatar_thumb;
    }

    public void setAvatar_thumb(String avatar_thumb) {
        this.avatar_thumb = avatar_thumb;
    }

    public boolean getIs_publisher() {
        return is_publisher;
    }

    public void setIs_publisher(boolean is_publisher) {
        this.is_publisher = is_publisher;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Integer getNum_of_following() {
        return num_of_following;
    }

    public void setNum_of_following(Integer num_of_following) {
        this.num_of_following = num_of_following;
    }

    public Integer getNum_of_followers() {
        return num_of_followers;
    }

    public void setNum_of_followers(Integer num_of_followers) {
        this.num_of_followers = num_of_followers;
    }

    public boolean getIs_friend() {
        return is_friend;
    }

    public void setIs_friend(boolean is_friend) {
        this.is_friend = is_friend;
    }

    public String getBrand_name() {
        return brand_name;
    }

    public void setBrand_name(String brand_name) {
        this.brand_name = brand_name;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLast_seen() {
        return last_seen;
    }

    public void setLast_seen(String last_seen) {
        this.last_seen = last_seen;
    }

    public String getUnique_code() {
        return unique_code;
    }

    public void setUnique_code(String unique_code) {
        this.unique_code = unique_code;
    }

    public String getAuth_token() {
        return auth_token;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        // Builds text like "Name : Sam \n\r is Friend: true ", where the doubled backslashes in
        // the source yield a literal backslash-n backslash-r rather than a line break; a null
        // first name prints as null.
        return String.format("Name : %s \\n\\r is Friend: %s ", getFirst_name(), getIs_friend());
    }

    /**
     * Non-static inner class, so an instance needs an enclosing User (user.new UserResult()); it
     * only carries one User in its public results field and does not itself implement
     * Serializable.
     */
    public class UserResult{
        public User results;
    }
}
