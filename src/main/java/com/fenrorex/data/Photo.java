/*
 * Immutable record of one uploaded photo whose toMap writes every field under a key equal to its
 * name; familyId, imageUrl and uploadedBy are the same keys that account deletion queries and
 * reads.
 */
package com.fenrorex.data;

import java.util.HashMap;
import java.util.Map;

public class Photo {

    public final String photoId;
    public final String familyId;
    public final String imageUrl;
    public final String uploadedBy;
    public final long uploadedAt;
    public final String date;

    public Photo(String photoId, String familyId, String imageUrl, String uploadedBy, long uploadedAt,
                 String date) {
        this.photoId = photoId;
        this.familyId = familyId;
        this.imageUrl = imageUrl;
        this.uploadedBy = uploadedBy;
        this.uploadedAt = uploadedAt;
        this.date = date;
    }

    /**
     * A fresh HashMap is built on each call, so callers may change it; uploadedAt is stored as a
     * boxed Long.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("photoId", photoId);
        map.put("familyId", familyId);
        map.put("imageUrl", imageUrl);
        map.put("uploadedBy", uploadedBy);
        map.put("uploadedAt", uploadedAt);
        map.put("date", date);
        return map;
    }
}
