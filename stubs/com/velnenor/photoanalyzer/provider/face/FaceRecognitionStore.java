// Stand-in for the face store contract of the phone's photo analyzer (com.velnenor.photoanalyzer,
// a system app that no registry serves). It names the tables that FaceRecognitionProvider, the
// stand-in provider beside it, keeps on this machine.
package com.velnenor.photoanalyzer.provider.face;

import android.net.Uri;

/**
 * Contract of the face recognition store.
 */
public final class FaceRecognitionStore {

    /**
     * Authority of the face store.
     */
    public static final String AUTHORITY = "com.velnenor.photoanalyzer.provider.face";

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY + "/images");

    private FaceRecognitionStore() {
    }

    /**
     * Faces found in images.
     */
    public static final class Images {

        private Images() {
        }

        /**
         * One row per face: image_id, pos_x, pos_y, width, height, clustering_id,
         * face_thumbnail_data, is_identified.
         */
        public static final class FaceMetadata {
            /** The faces. */
            public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "face_metadata");
            /** The faces, for queries over the whole table such as the highest cluster id. */
            public static final Uri CONTENT_ALL_URI = Uri.withAppendedPath(CONTENT_URI, "all");

            private FaceMetadata() {
            }
        }

        /**
         * One row per named person (cluster): clustering_id, face_name, face_phonetic_name,
         * contact_id, photo_id, face_thumbnail_data.
         */
        public static final class Clustering {
            /** The clusters. */
            public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "clustering");

            private Clustering() {
            }
        }

        /**
         * One row per image known to the analyzer: image_id, status (2 = analysed), _data,
         * orientation, datetaken, date_modified, mime_type, width, height, is_drm.
         */
        public static final class MetadataStatus {
            /** The images. */
            public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "metadata_status");
            /** Inserting here marks one image (given by image_id) as analysed by hand. */
            public static final Uri CONTENT_SPECIFIED_IMAGE_URI =
                    Uri.withAppendedPath(CONTENT_URI, "specified");

            private MetadataStatus() {
            }
        }

        /**
         * Faces joined with their cluster's name and their image's columns.
         */
        public static final class FaceMetaClustering {
            /** The joined faces. */
            public static final Uri CONTENT_URI =
                    Uri.withAppendedPath(BASE_URI, "face_meta_clustering");

            private FaceMetaClustering() {
            }
        }
    }
}
