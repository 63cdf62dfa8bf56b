/*
 * Holds an ad as received and converts it to a Poll, so the timeline can handle it like any other
 * post, with the company standing in as the author.
 */
package com.valrenix.afrimus.models;

import com.valrenix.afrimus.Utilities.PollType;

/**
 * Defines an ad, shown in the timeline as a poll of type ads
 */
public class Ad {
    private long id;
    private String company_name;
    private String company_logo;
    private String image;
    private String action;
    private String link;

    public Poll toPoll() {
        // The author is a user with only an avatar and username set, taken from the company logo
        // and name.
        User author = new User();
        author.setAvatar(company_logo);
        author.setUsername(company_name);

        Poll poll = new Poll();
        // Uses PollType's lower-case wire value "ads". Only the id, image, action and link are
        // copied from the ad.
        poll.setPoll_type(PollType.ADS.toString());
        poll.setId(id);
        poll.setAuthor(author);
        poll.setImage(image);
        poll.setAction(action);
        poll.setLink(link);
        return poll;
    }
}
