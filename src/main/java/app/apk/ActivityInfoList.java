/*
 * Copies selected fields of each ActivityInfo into ActivityRecord objects, then turns that list
 * into a byte array with Java object serialization, and back again. The constructor fills
 * activities. toBytes writes only that list and not the wrapper, which is why fromBytes is static
 * and returns the bare ArrayList. A null or empty input array leaves activities null; toBytes
 * serializes that null, and fromBytes then returns null.
 */
package app.apk;

import android.content.pm.ActivityInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public final class ActivityInfoList implements Serializable {
    /**
     * Stays null unless at least one non-null ActivityInfo is given. Null entries are skipped, so
     * the list can be shorter than the array: three inputs with one null give two records.
     */
    public ArrayList<ActivityRecord> activities = null;

    public ActivityInfoList(ActivityInfo[] activityInfos) {
        if (null != activityInfos) {
            int len = activityInfos.length;
            if (len > 0) {
                activities = new ArrayList<ActivityRecord>(len);
                for (int i = 0; i < len; i++) {
                    if (null != activityInfos[i]) {
                        ActivityRecord record = new ActivityRecord();
                        record.configChanges = activityInfos[i].configChanges;
                        record.flags = activityInfos[i].flags;
                        record.labelRes = activityInfos[i].labelRes;
                        record.launchMode = activityInfos[i].launchMode;
                        if (null != activityInfos[i].nonLocalizedLabel) {
                            // The label is stored as a String through toString, so a styled
                            // CharSequence loses its spans. The field stays unset when the source
                            // label is null.
                            record.nonLocalizedLabel = activityInfos[i].nonLocalizedLabel.toString();
                        }
                        record.name = activityInfos[i].name;
                        record.packageName = activityInfos[i].packageName;
                        record.permission = activityInfos[i].permission;
                        record.screenOrientation = activityInfos[i].screenOrientation;
                        record.softInputMode = activityInfos[i].softInputMode;
                        record.targetActivity = activityInfos[i].targetActivity;
                        record.taskAffinity = activityInfos[i].taskAffinity;
                        record.theme = activityInfos[i].theme;
                        activities.add(record);
                    }
                }
            }
        }
    }

    public byte[] toBytes() {
        byte[] bytes = null;
        ObjectOutputStream oout = null;
        ByteArrayOutputStream baout = null;
        try {
            baout = new ByteArrayOutputStream();
            oout = new ObjectOutputStream(baout);
            oout.writeObject(activities);
            // Closing the object stream flushes its buffered block data into baout; reading baout
            // before this would give truncated bytes. Closing a ByteArrayOutputStream does not
            // stop toByteArray from working.
            oout.close();
            baout.close();
            bytes = baout.toByteArray();
        } catch (IOException e1) {
        } finally {
            try {
                if (oout != null) {
                    oout.close();
                }
                if (baout != null) {
                    baout.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // Null when serialization failed with an IOException, for example a
        // NotSerializableException raised for a record.
        return bytes;
    }

    @SuppressWarnings("unchecked")
    public static ArrayList<ActivityRecord> fromBytes(byte[] data) {
        ArrayList<ActivityRecord> activityArrayList = null;
        ByteArrayInputStream bain = null;
        ObjectInputStream oin = null;
        try {
            bain = new ByteArrayInputStream(data);
            oin = new ObjectInputStream(bain);
            // The cast below checks only that the object is an ArrayList; element types are not
            // checked until the elements are used. Any exception leaves the result null, including
            // a ClassCastException or a null data array.
            Object activityInfoList = oin.readObject();
            activityArrayList = (ArrayList<ActivityRecord>) activityInfoList;

        } catch (Exception e1) {
        } finally {
            try {
                if (oin != null) {
                    oin.close();
                }
                if (bain != null) {
                    bain.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return activityArrayList;
    }

}
