/*
 * Uploads files to S3-compatible storage and deletes them there, through one static client built
 * when the class is first loaded. The client takes its credentials and bucket from PrefManager's
 * upload credentials and is pointed at GlobalVars.S3_URL with path-style access. Each single-file
 * upload builds a date-based key under a folder prefix, appends the file's extension and puts the
 * object with public-read access. It returns a map holding either "result", the public URL, or
 * "error", the exception message. Audio uploads also report progress by starting a service with
 * INTENT_FILE_UPLOAD_PROGRESS intents.
 */
package com.valrenix.afrimus.services;

import android.content.Intent;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.valrenix.afrimus.CustomApplication;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.Utilities.GlobalVars;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.Utilities.PrefManager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AwsS3Service {
    /**
     * Folder prefixes handed to CommonFuncs.getDateParts to build object keys.
     */
    public static String AWS_AVATAR = "NEW_CACHES/AVATARS", AWS_IMAGE = "CACHES/IMAGES",
            AWS_AUDIO ="CACHES/AUDIO";
    /**
     * BUCKET_NAME's initial value is replaced in the static block by the stored bucket name.
     */
    private static String BASE_URL = GlobalVars.S3_URL, BUCKET_NAME = "example-bucket";

    private static AmazonS3Client amazonS3Client;
    private static TransferManager transferManager;


    static {
        // Client settings: at most 10 connections and a 60000 ms (60 s) socket timeout.
        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setMaxConnections(10);
        clientConfig.setSocketTimeout(60000);

        // Read once, at class load; credentials stored later are not picked up while the class
        // stays loaded.
        Map<String, String> uploadCredentials = new PrefManager(CustomApplication.getContext()).getUploadCredentials();

        BUCKET_NAME = uploadCredentials.get("upload_bucket_name");

        amazonS3Client = new AmazonS3Client(new BasicAWSCredentials(uploadCredentials.get("upload_access_key"), uploadCredentials.get("upload_secret_key")), clientConfig);
        amazonS3Client.setEndpoint(BASE_URL);
        // Path-style access makes object URLs take the form BASE_URL + bucket + "/" + key, the
        // same shape the upload methods return and delete splits apart.
        amazonS3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
        // Built from the same credentials but without clientConfig or the endpoint; in this class
        // it is used only by uploadFileMultiple.
        transferManager = new TransferManager(new BasicAWSCredentials(uploadCredentials.get("upload_access_key"), uploadCredentials.get("upload_secret_key")));
    }

    /**
     * to delete AWS file
     *
     * @param url public URL of the object
     */
    public static void delete(String url) {
        if (url != null && !url.trim().isEmpty()) {
            // The key is whatever follows the first "bucket/" in the URL. For example,
            // "…/mybucket/CACHES/IMAGES/x.jpg" gives "CACHES/IMAGES/x.jpg".
            String tempUri[] = url.split(String.format("%s%s", BUCKET_NAME, "/"));
            // A URL without "bucket/" leaves a single element, so nothing is deleted.
            if (tempUri.length > 1) {
                String OBJECT_KEY = tempUri[1].trim();
                amazonS3Client.deleteObject(BUCKET_NAME, OBJECT_KEY);
            }

        }
    }

    /**
     * to upload binary object to AWS
     *
     * @return Map
     */
    public static Map<String, Object> uploadImage(final File file, final String fileName) {
        Map<String, Object> map = new HashMap<String, Object>();
        String OBJECT_KEY = CommonFuncs.getDateParts(new Date(), AWS_IMAGE);

        // fileName must contain a '.'. Otherwise lastIndexOf returns -1, and substring throws
        // before the try block, so no "error" entry is produced.
        String ext = fileName.substring(fileName.lastIndexOf("."));
        OBJECT_KEY += ext;

        L.d("KEY", OBJECT_KEY);
        try {
            final long t1 = System.nanoTime();

            amazonS3Client.putObject(new PutObjectRequest(BUCKET_NAME, OBJECT_KEY, file)
                    .withCannedAcl(CannedAccessControlList.PublicRead));


            final long t2 = System.nanoTime();

            // Integer division logs whole seconds only, so an upload of 1.8 s logs 1.
            L.d("TIMEDIF", String.format("%s", ((t2 - t1) / 1000000000)));

            map.put("result", String.format("%s%s/%s", BASE_URL, BUCKET_NAME, OBJECT_KEY));
        } catch (Exception ex) {
            map.put("error", ex.getMessage());
        }

        return map;
    }

    /**
     * Same flow as uploadImage under the AWS_AVATAR prefix, without timing.
     */
    public static Map<String, Object> uploadAvatar(File file, String fileName) {
        Map<String, Object> map = new HashMap<String, Object>();
        String OBJECT_KEY = CommonFuncs.getDateParts(new Date(), AWS_AVATAR);

        String ext = fileName.substring(fileName.lastIndexOf("."));
        OBJECT_KEY += ext;

        L.d("KEY", OBJECT_KEY);

        try {
            amazonS3Client.putObject(new PutObjectRequest(BUCKET_NAME, OBJECT_KEY, file)
                    .withCannedAcl(CannedAccessControlList.PublicRead));
            map.put("result", String.format("%s%s/%s", BASE_URL, BUCKET_NAME, OBJECT_KEY));

        } catch (Exception e) {
            map.put("error", e.getMessage());
        }
        return map;
    }



    /**
     * to upload binary object to AWS
     *
     * @return Map
     */
    public static Map<String, Object> uploadAudio(final File file, final String fileName) {
        Map<String, Object> map = new HashMap<String, Object>();
        String OBJECT_KEY = CommonFuncs.getDateParts(new Date(), AWS_AUDIO);

        String ext = fileName.substring(fileName.lastIndexOf("."));
        OBJECT_KEY += ext;

        L.d("KEY", OBJECT_KEY);
        try {
            ObjectMetadata om = new ObjectMetadata();
            // Captured as final so the progress listener can report the full size.
            final long totalSize= file.length();
            om.setContentLength(totalSize);

            PutObjectRequest putObjectRequest = new PutObjectRequest(BUCKET_NAME, OBJECT_KEY, file)
                    .withCannedAcl(CannedAccessControlList.PublicRead);


            // broadcasts upload progress at most once per second
            putObjectRequest.setGeneralProgressListener(new ProgressListener() {


                // sizCount sums bytes across all events; t1 starts when the listener is created
                // and marks the last broadcast.
                long sizCount=0;
                long t2, t1;
                {t1=System.nanoTime();}
                @Override
                public void progressChanged(ProgressEvent progressEvent) {
                    double timediff;
                    sizCount+=progressEvent.getBytesTransferred();


                    t2=System.nanoTime();
                    timediff=(t2-t1)/1000000000D;

                    // Throttles broadcasts. Events at 0.4 s and 0.9 s are skipped; an event at 1.2
                    // s is sent and resets t1, so the next broadcast needs another full second.
                    if(timediff>=1D) {
                        t1 = t2;
                        Intent intent = new Intent(PollService.INTENT_FILE_UPLOAD_PROGRESS);
                        intent.putExtra(PollService.FILE_NAME,fileName);
                        intent.putExtra(PollService.TOTAL_FILE_SIZE, totalSize);
                        intent.putExtra(PollService.TOTAL_FILE_UPLOADED, sizCount);
                        // FILE_PROGRESS carries only this event's byte count, while
                        // TOTAL_FILE_UPLOADED carries the running total.
                        intent.putExtra(PollService.FILE_PROGRESS, progressEvent.getBytesTransferred());
                        CustomApplication.getInstance().startService(intent);
                    }

                    if(progressEvent.getEventCode()== ProgressEvent.COMPLETED_EVENT_CODE){
                        L.d("completed  ******");
                    }
                }
            });

            // Blocks until the upload ends; the listener is called during this call.
            amazonS3Client.putObject(putObjectRequest);

            map.put("result", String.format("%s%s/%s", BASE_URL, BUCKET_NAME, OBJECT_KEY));
        } catch (Exception ex) {
            map.put("error", ex.getMessage());
        }

        return map;
    }

    public static Map<String, String> uploadFileMultiple(List<File> files) {
        Map<String, String> map = new HashMap<String, String>();
        String OBJECT_KEY = CommonFuncs.getDateParts(new Date(), AWS_IMAGE);
        L.d("KEY", OBJECT_KEY);

        try {
            // All files go under one date-based prefix. On success the returned map is empty, with
            // no "result" key.
            transferManager.uploadFileList(BUCKET_NAME, OBJECT_KEY, null, files);
        } catch (Exception ex) {
            map.put("error", ex.getMessage());
        }
        return map;
    }
}
