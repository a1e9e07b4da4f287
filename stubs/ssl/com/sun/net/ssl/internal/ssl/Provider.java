/*
 * Stand-in for com.sun.net.ssl.internal.ssl.Provider, the JSSE provider class that Java 8 shipped
 * and later JDKs dropped. It does no SSL of its own: it bears the name of the JDK's own "SunJSSE"
 * provider, so Security.addProvider keeps that provider, which goes on serving SSL.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
    public Provider() {
        super("SunJSSE", "17", "Stand-in that hands on to the JDK's own SunJSSE provider");
    }
}
