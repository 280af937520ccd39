/*
 * Holds a push message read from the extras of a Bundle: each key is matched exactly against the
 * short names in Keys and its value's text goes into the matching field. Unrecognized keys are
 * logged and skipped, and fields whose key is absent keep their defaults: "OK" for the button
 * title, "Message" for the title, and null for the rest. Only getters are exposed, so a message
 * does not change after construction.
 */
package com.lorvinix.sdk;

import android.os.Bundle;

import java.util.Iterator;

public class PWMessage {

    private String buttonTitle = "OK";
    private String message = null;
    private String messageTitle = "Message";
    private String richPush = null;
    private String sound = null;
    private String urlText = null;
    private String value0 = null;
    private String value1 = null;
    private String value2 = null;
    private String value3 = null;
    private String value4 = null;

    PWMessage(Bundle bundle) {
        for (Iterator<String> iterator = bundle.keySet().iterator(); iterator.hasNext(); ) {
            String keyString = iterator.next();
            // Values of any type are kept as text via toString, so an int 3 under V0 becomes "3".
            String value = bundle.get(keyString).toString();
            PWUtils.log(keyString + " = " + value);

            // Matching is case-sensitive: "V0" maps to VALUE0, while "v0" is logged as
            // unrecognized.
            Keys key = Keys.fromString(keyString);
            if (key == null) {
                PWUtils.log("Unrecognized: " + keyString + " = " + value);
                continue;
            }

            switch (key) {
                case MESSAGE:
                    message = value;
                    break;
                case SOUND:
                    sound = value;
                    break;
                case MESSAGE_TITLE:
                    messageTitle = value;
                    break;
                case BUTTON_TITLE:
                    buttonTitle = value;
                    break;
                case URL_TEXT:
                    urlText = value;
                    break;
                case RICH_PUSH:
                    richPush = value;
                    break;
                case VALUE0:
                    value0 = value;
                    break;
                case VALUE1:
                    value1 = value;
                    break;
                case VALUE2:
                    value2 = value;
                    break;
                case VALUE3:
                    value3 = value;
                    break;
                case VALUE4:
                    value4 = value;
                    break;
                default:
                    break;
            }
        }
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public String getRichPush() {
        return richPush;
    }

    public String getSound() {
        return sound;
    }

    public String getUrlText() {
        return urlText;
    }

    /**
     * value0 to value4 carry the V0 to V4 extras unchanged, or null when absent.
     */
    public String getValue0() {
        return value0;
    }


    public String getValue1() {
        return value1;
    }


    public String getValue2() {
        return value2;
    }

    public String getValue3() {
        return value3;
    }

    public String getValue4() {
        return value4;
    }

    @Override
    public String toString() {
        return "PWMessage{" +
                "buttonTitle='" + buttonTitle + '\'' +
                ", message='" + message + '\'' +
                ", messageTitle='" + messageTitle + '\'' +
                ", richPush='" + richPush + '\'' +
                ", sound='" + sound + '\'' +
                ", urlText='" + urlText + '\'' +
                ", value0='" + value0 + '\'' +
                ", value1='" + value1 + '\'' +
                ", value2='" + value2 + '\'' +
                ", value3='" + value3 + '\'' +
                ", value4='" + value4 + '\'' +
                '}';
    }

    /**
     * Ties each field to the short key name it arrives under in the Bundle.
     */
    private enum Keys {
        BUTTON_TITLE("t"),
        MESSAGE("alert"),
        MESSAGE_TITLE("mt"),
        RICH_PUSH("p"),
        SOUND("s"),
        URL_TEXT("u"),
        VALUE0("V0"),
        VALUE1("V1"),
        VALUE2("V2"),
        VALUE3("V3"),
        VALUE4("V4");

        private final String name;

        private Keys(String name) {
            this.name = name;
        }

        /**
         * Linear scan over every constant; null or an unknown name returns null, which the
         * constructor skips as unrecognized.
         */
        static Keys fromString(String s) {
            if (s == null) {
                return null;
            }

            for (Keys key : Keys.values()) {
                if (s.equals(key.name)) {
                    return key;
                }
            }
            return null;
        }
    }

}
