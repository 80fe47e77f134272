// Stand-in for the Facebook SDK's GameRequestContent.
package com.facebook.share.model;

/**
 * Only a message, data and a single to string; the SDK's content also carries a title, recipients
 * and filters.
 */
public final class GameRequestContent {
    private final String message;
    private final String data;
    private final String to;

    private GameRequestContent(Builder builder) {
        message = builder.message;
        data = builder.data;
        to = builder.to;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public String getTo() {
        return to;
    }

    public static class Builder {
        private String message;
        private String data;
        private String to;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
