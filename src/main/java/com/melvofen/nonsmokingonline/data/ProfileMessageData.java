/*
 * Message record with its text, a uid and three timestamps. The three-argument constructor sets
 * only enteredTimestamp, uid and message, leaving receivedTimestamp and readTimestamp at 0.
 * receivedTimestamp can be changed later with its setter, but readTimestamp has only a getter
 * here.
 */
package com.melvofen.nonsmokingonline.data;

public class ProfileMessageData {

    private long enteredTimestamp;
    private long receivedTimestamp;
    private long readTimestamp;
    private String uid;
    private String message;

    public ProfileMessageData(){

    }

    public ProfileMessageData(long enteredTimestamp, String uid, String message) {
        this.enteredTimestamp = enteredTimestamp;
        this.uid = uid;
        this.message = message;
    }

    public long getEnteredTimestamp() {
        return enteredTimestamp;
    }

    public String getUid() {
        return uid;
    }

    public String getMessage() {
        return message;
    }

    public long getReceivedTimestamp() {
        return receivedTimestamp;
    }

    public void setReceivedTimestamp(long receivedTimestamp) {
        this.receivedTimestamp = receivedTimestamp;
    }

    public long getReadTimestamp() {
        return readTimestamp;
    }
}
