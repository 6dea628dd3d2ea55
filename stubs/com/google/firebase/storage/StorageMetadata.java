// Stand-in for the Firebase Storage SDK (com.google.firebase.storage.StorageMetadata): the metadata
// an upload is given. Objects are plain local files here, so nothing reads it back.
package com.google.firebase.storage;

public class StorageMetadata {
    private final String contentType;

    private StorageMetadata(String contentType) {
        this.contentType = contentType;
    }

    public static class Builder {
        private String contentType;

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentType);
        }
    }
}
