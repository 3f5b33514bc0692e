// Stand-in for Google Play services (com.google.android.gms); not Google code, written from the app's callers.
package com.google.android.gms.drive;

/** The title, description and MIME type of a file or folder to create. */
public final class MetadataChangeSet {
    final String title;
    final String description;
    final String mimeType;

    private MetadataChangeSet(Builder builder) {
        this.title = builder.title;
        this.description = builder.description;
        this.mimeType = builder.mimeType;
    }

    public static final class Builder {
        private String title;
        private String description;
        private String mimeType;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
