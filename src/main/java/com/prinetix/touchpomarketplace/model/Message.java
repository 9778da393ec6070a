/*
 * A server message stored as an ActiveAndroid row in Messages and parsed from JSON by
 * MessageDeserializer. The deserializer keeps the raw data object as text, which getData parses on
 * demand. updateMessages merges a received list by messageId: unknown messages are saved, changed
 * ones are replaced through replaceMessage, and those marked deleted are dropped. After merging,
 * it schedules a notification for the undisplayed message with the earliest displayDate. The local
 * displayed flag is carried over when a message is replaced.
 */
package com.prinetix.touchpomarketplace.model;

import androidx.annotation.IntDef;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.prinetix.touchpomarketplace.helper.NotificationHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Table(name = "Messages", id = "_id")
public class Message extends Model {
    /**
     * Server id that updateMessages uses to find the stored copy of an incoming message.
     */
    @Column
    @SerializedName("message_id")
    public Long messageId;

    @Column
    public String title;

    @Column
    public String message;

    /**
     * Raw JSON text of the data object. It is transient so Gson does not map it, and the
     * deserializer fills it instead.
     */
    @Column(name = "data")
    public transient String data;

    @Column
    public Date created;

    @Column
    public Date updated;

    @Column
    @SerializedName("display_date")
    public Date displayDate;

    @Column
    public Integer flags;

    @Column
    public Boolean deleted;

    /**
     * Local-only flag, never read from JSON; getMessageToDisplay selects rows where it is 0.
     */
    @Column
    public transient boolean displayed;

    /**
     * Gson uses this no-argument constructor, so fields absent from the JSON keep these defaults.
     */
    public Message() {
        super();
        created = new Date();
        updated = new Date();
        displayDate = new Date();
        displayed = false;
        deleted = false;
    }

    public static class MessageDeserializer implements JsonDeserializer<Message> {

        @Override
        public Message deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Separate Gson that skips final, transient and static fields
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .serializeNulls()
                    .setDateFormat("yyyy-MM-dd HH:mm:ss")
                    .create();

            // Dates in the JSON must use the yyyy-MM-dd HH:mm:ss pattern set above.
            Message message = gson.fromJson(json, Message.class);

            // Kept as JSON text and parsed only when getData is called; a message without data
            // keeps null.
            message.data = Objects.toString(json.getAsJsonObject().get("data"), null);

            return message;
        }
    }

    public static class Data {

        public static final String EXTRA_PREFIX_NEUTRAL = "-neu-";
        public static final String EXTRA_PREFIX_NEGATIVE = "-neg-";
        public static final String EXTRA_PREFIX_POSITIVE = "-pos-";

        public Map<String, String> config;

        public JsonObject extras;

        @SerializedName("btn_positive_text")
        public String btnPositiveText;

        @SerializedName("btn_negative_text")
        public String btnNegativeText;

        @SerializedName("btn_neutral_text")
        public String btnNeutralText;

        @SerializedName("btn_positive_uri")
        public String btnPositiveUri;

        @SerializedName("btn_negative_uri")
        public String btnNegativeUri;

        @SerializedName("btn_neutral_uri")
        public String btnNeutralUri;
    }

    public Data getData() {
        // Parses the stored text on each call with a plain Gson, so fields map by their
        // SerializedName. Returns null when the message had no data.
        if (data == null) return null;
        return getGson().fromJson(data, Data.class);
    }

    private Gson getGson() {
        return new Gson();
    }

    public void replaceMessage(Message message) {
        // A deleted incoming message removes the stored one and saves nothing.
        if (Boolean.TRUE.equals(message.deleted)) {
            delete();
        } else {
            // Copies the local displayed flag, so a replaced message that was already shown is not
            // picked for display again.
            message.displayed = this.displayed;
            // Delete and save share one transaction, so they are committed together.
            ActiveAndroid.beginTransaction();
            this.delete();
            message.save();
            ActiveAndroid.setTransactionSuccessful();
            ActiveAndroid.endTransaction();
        }
    }

    public boolean contentEquals(Message message) {
        if (message == null) return false;
        // messageId must be set on both messages, since compareTo is called on them.
        if (this.messageId.compareTo(message.messageId) != 0) return false;
        if (this.flags == null && message.flags != null || this.flags != null && !this.flags.equals(message.flags))
            return false;
        if (this.title == null && message.title != null || this.title != null && !this.title.equals(message.title))
            return false;
        if (this.message == null && message.message != null || this.message != null && !this.message.equals(message.message))
            return false;
        if (this.data == null && message.data != null || this.data != null && !this.data.equals(message.data))
            return false;
        // created and updated must be non-null on both sides.
        if (this.created.getTime() != message.created.getTime()) {
            return false;
        }
        if (this.updated.getTime() != message.updated.getTime()) {
            return false;
        }
        if (this.displayDate == null && message.displayDate != null || this.displayDate != null && message.displayDate != null && this.displayDate.getTime() != message.displayDate.getTime())
            return false;
        if (this.deleted == null && message.deleted != null || this.deleted != null && !this.deleted.equals(message.deleted))
            return false;

        return true;
    }

    public static List<Message> getList() {
        return new Select().from(Message.class).execute();
    }

    public static Message getMessage(long messageId) {
        return new Select().from(Message.class).where("messageId = ?", messageId).executeSingle();
    }

    public static Message getNewestMessage() {
        return new Select("_id", "updated", "MAX(updated)").from(Message.class).executeSingle();
    }

    public static Message getMessageToDisplay() {
        // Picks the earliest displayDate among undisplayed rows; returns null when every message
        // has been displayed.
        return new Select().from(Message.class)
                .where("displayed = ?", 0)
                .orderBy("displayDate ASC")
                .executeSingle();
    }

    public static void updateMessages(List<Message> messages) {
        for (Message message : messages) {
            Message currentMessage = Message.getMessage(message.messageId);
            if (currentMessage == null) {
                // A deleted message that was never stored needs nothing saved.
                if (Boolean.TRUE.equals(message.deleted)) {
                    // Nothing to store for a deleted message we don't have
                    continue;
                } else {
                    message.save();
                }
            } else {
                // Only a content change leads to replacement, and replacement keeps the displayed
                // flag.
                if (!currentMessage.contentEquals(message)) {
                    currentMessage.replaceMessage(message);
                }
            }
        }

        // Runs after every merge, even when nothing changed, and may pass null when no message is
        // waiting.
        NotificationHelper.getInstance().scheduleNotification(getMessageToDisplay());
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = true,
            value = {
                    Message.Flag.STICKY,
                    Message.Flag.CANCEL_DISABLE
            })
    public @interface Flag {
        // Distinct bits, so both flags can be combined in the flags column.
        int STICKY = 1;
        int CANCEL_DISABLE = 2;
    }
}
