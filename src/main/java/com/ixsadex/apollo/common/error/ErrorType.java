package com.ixsadex.apollo.common.error;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A registered error kind: a component name plus a numeric code and a fixed message. Error
 * classes such as Errors and BlobErrors register their types once at class initialisation;
 * the registry lets an error string like "ERR-0015" be mapped back to its type.
 */
public final class ErrorType implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Map<String, ErrorType> REGISTRY = new ConcurrentHashMap<>();

    public final String component;
    public final int code;
    public final String message;

    private ErrorType(String component, int code, String message) {
        this.component = component;
        this.code = code;
        this.message = message;
    }

    public static ErrorType register(String component, int code, String message) {
        ErrorType type = new ErrorType(component, code, message);
        REGISTRY.putIfAbsent(key(component, code), type);
        return type;
    }

    /**
     * Maps an error string of the form COMPONENT-CODE back to a registered type. An unknown or
     * malformed string yields a new, unregistered type that carries the given message.
     */
    public static ErrorType valueOf(String error, String message) {
        String component = error;
        int code = 0;
        if (error != null) {
            int dash = error.lastIndexOf('-');
            if (dash > 0) {
                try {
                    code = Integer.parseInt(error.substring(dash + 1));
                    component = error.substring(0, dash);
                } catch (NumberFormatException e) {
                    component = error;
                }
            }
        }
        ErrorType known = REGISTRY.get(key(component, code));
        if (known != null) {
            return known;
        }
        return new ErrorType(component, code, message);
    }

    private static String key(String component, int code) {
        return component + "-" + code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ErrorType)) return false;
        ErrorType other = (ErrorType) o;
        return code == other.code && Objects.equals(component, other.component);
    }

    @Override
    public int hashCode() {
        return Objects.hash(component, code);
    }

    @Override
    public String toString() {
        return String.format("%s-%04d: %s", component, code, message);
    }
}
