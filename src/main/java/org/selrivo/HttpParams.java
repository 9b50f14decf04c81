/*
 * Holds one name/value pair as given, in public, mutable fields.
 */
package org.selrivo;

public class HttpParams {
    public String name;
    public String value;

    public HttpParams(String paramName, String paramValue) {
        name = paramName;
        value = paramValue;
    }
}
