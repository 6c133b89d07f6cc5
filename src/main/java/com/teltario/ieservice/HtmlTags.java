package com.teltario.ieservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Start and end tags used to mark the highlighted parts of the email body.
 */

public class HtmlTags implements Parcelable {
    /**
     * Every tag defaults to the empty string, so a bean sent with some setters never called
     * carries empty tags rather than null.
     */
    String request_startTag="";
    String request_endTag="";
    String delivery_startTag="";
    String delivery_endTag="";
    String attachment_startTag="";
    String attachment_endTag="";
    String event_startTag="";
    String event_endTag="";
    String suggestion_startTag="";
    String suggestion_endTag="";
    
	public static final Parcelable.Creator<HtmlTags> CREATOR = new Creator<HtmlTags>() {

		@Override
		public HtmlTags createFromParcel(Parcel in) {
			HtmlTags tag = new HtmlTags();
		    // Read order must match writeToParcel
		    String request_startTag = in.readString();
		    String request_endTag = in.readString();
		    String delivery_startTag = in.readString();
		    String delivery_endTag = in.readString();
		    String attachment_startTag = in.readString();
		    String attachment_endTag = in.readString();
		    String event_startTag = in.readString();
		    String event_endTag = in.readString();
		    String suggestion_startTag = in.readString();
		    String suggestion_endTag = in.readString();
		    
		    // Setter order is free here, because all ten values have already been read off the
		    // parcel in wire order.
		    tag.setAttachment_startTag(attachment_startTag);
		    tag.setAttachment_endTag(attachment_endTag);
		    tag.setRequest_endTag(request_endTag);
		    tag.setRequest_startTag(request_startTag);
		    tag.setDelivery_endTag(delivery_endTag);
		    tag.setDelivery_startTag(delivery_startTag);
		    tag.setEvent_endTag(event_endTag);
		    tag.setEvent_startTag(event_startTag);
		    tag.setSuggestion_startTag(suggestion_startTag);
		    tag.setSuggestion_endTag(suggestion_endTag);
			return tag;
		}

		@Override
		public HtmlTags[] newArray(int size) {
			return new HtmlTags[size];
		}
		
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel outParcel, int flags) {
		// This write order is the wire format. createFromParcel reads the same ten strings in this
		// exact sequence, so any reorder or new field must be mirrored there.
		outParcel.writeString(request_startTag);
		outParcel.writeString(request_endTag);
		outParcel.writeString(delivery_startTag);
		outParcel.writeString(delivery_endTag);
		outParcel.writeString(attachment_startTag);
		outParcel.writeString(attachment_endTag);
		outParcel.writeString(event_startTag);
		outParcel.writeString(event_endTag);
		outParcel.writeString(suggestion_startTag);
		outParcel.writeString(suggestion_endTag);
	}

	public void setRequest_startTag(String request_startTag) {
		this.request_startTag = request_startTag;
	}

	public void setRequest_endTag(String request_endTag) {
		this.request_endTag = request_endTag;
	}

	public void setDelivery_startTag(String delivery_startTag) {
		this.delivery_startTag = delivery_startTag;
	}

	public void setDelivery_endTag(String delivery_endTag) {
		this.delivery_endTag = delivery_endTag;
	}

	public void setAttachment_startTag(String attachment_startTag) {
		this.attachment_startTag = attachment_startTag;
	}

	public void setAttachment_endTag(String attachment_endTag) {
		this.attachment_endTag = attachment_endTag;
	}

	public void setEvent_startTag(String event_startTag) {
		this.event_startTag = event_startTag;
	}

	public void setEvent_endTag(String event_endTag) {
		this.event_endTag = event_endTag;
	}

	public void setSuggestion_startTag(String suggestion_startTag) {
		this.suggestion_startTag = suggestion_startTag;
	}

	public void setSuggestion_endTag(String suggestion_endTag) {
		this.suggestion_endTag = suggestion_endTag;
	}
}
