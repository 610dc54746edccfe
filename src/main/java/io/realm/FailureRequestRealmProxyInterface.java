/*
 * Declares getter and setter pairs for the url and json string values.
 */
package io.realm;

public interface FailureRequestRealmProxyInterface {
    public String realmGet$url();

    public void realmSet$url(String value);

    public String realmGet$json();

    public void realmSet$json(String value);
}
