package eu.ixtetro.SnackbarHandling;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A snackbar waiting to be shown: its text and its Snackbar duration (LENGTH_SHORT, LENGTH_LONG,
 * LENGTH_INDEFINITE or a time in ms). It travels in intents between SnackService and the screens
 * that show it, so it is Parcelable.
 */
public class CustomSnackbar implements Parcelable {

    private final String message;
    private final int duration;

    /**
     * Reads in the same order writeToParcel writes: message, then duration. The two must change
     * together.
     */
    protected CustomSnackbar(Parcel in) {
        message = in.readString();
        duration = in.readInt();
    }

    /**
     * The text passed to Snackbar.make.
     */
    public String getMessage() {
        return message;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Snackbars are equal by value, so the copy a screen sends back to SnackService after showing
     * it matches the one still queued there.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CustomSnackbar)) {
            return false;
        }
        CustomSnackbar other = (CustomSnackbar) obj;
        // The message may be null; two null messages count as equal.
        return duration == other.duration
                && (message == null ? other.message == null : message.equals(other.message));
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal snackbars hash alike. A null message counts as
        // 0.
        return 31 * (message == null ? 0 : message.hashCode()) + duration;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so this is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeInt(duration);
    }

    public static final Creator<CustomSnackbar> CREATOR = new Creator<CustomSnackbar>() {
        @Override
        public CustomSnackbar createFromParcel(Parcel in) {
            return new CustomSnackbar(in);
        }

        @Override
        public CustomSnackbar[] newArray(int size) {
            return new CustomSnackbar[size];
        }
    };
}
