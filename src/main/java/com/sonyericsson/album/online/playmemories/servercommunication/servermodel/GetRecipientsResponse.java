package com.sonyericsson.album.online.playmemories.servercommunication.servermodel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The get recipients response model class.
 */
public class GetRecipientsResponse {
    
    /**
     * The total comes from the server and is not derived from the list size.
     */
    @SerializedName("total_recipients_count")
    private int mTotalRecipientsCount;
    
    /**
     * A missing recipients key leaves this list empty, so RecipientsReader can iterate without a
     * null check.
     */
    @SerializedName("recipients")
    private final List<GetRecipientResponse> mReceipients = new ArrayList<GetRecipientResponse>();

    /**
     * Get recipients
     * @return the list of recipients
     */
    public List<GetRecipientResponse> getReceipients() {
        return mReceipients;
    }
    
    /**
     * Number of recipients
     * @return number of recipients
     */
    public int getTotalRecipientsCount() {
        return mTotalRecipientsCount;
    }
 
}
