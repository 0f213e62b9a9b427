/*
 * Gathers server host names as string constants, each a subdomain of one shared parent domain. As
 * interface fields they are implicitly public, static and final, so they are compile-time
 * constants that javac copies into the classes that read them, and an implementing class can use
 * them unqualified. Each constant's name equals the first label of its host.
 */
package com.zalteria.sdk.android.internal.common.webapi;

/**
 * Defines the server domains.
 */
public interface ZalteriaDomains {

    public static final String test = "test.voipservice.example";
    public static final String fmbd7rrqt43i = "fmbd7rrqt43i.voipservice.example";
    public static final String jcvhzwrekz4v = "jcvhzwrekz4v.voipservice.example";
    public static final String iqz6w9l29twa = "iqz6w9l29twa.voipservice.example";
    public static final String tqvnocfyl9hx = "tqvnocfyl9hx.voipservice.example";
    public static final String cgdm9iodj5ei = "cgdm9iodj5ei.voipservice.example";
    public static final String om4uq047kbk6 = "om4uq047kbk6.voipservice.example";
    public static final String blfkfmne406w = "blfkfmne406w.voipservice.example";
    public static final String j685uo3f04ke = "j685uo3f04ke.voipservice.example";
    public static final String cfjfqez6w8jx = "cfjfqez6w8jx.voipservice.example";
    public static final String e0344hsqgylt = "e0344hsqgylt.voipservice.example";
    public static final String cbrxbrjd4j5p = "cbrxbrjd4j5p.voipservice.example";
    public static final String iuuz34964v1i = "iuuz34964v1i.voipservice.example";
    public static final String sikgl8zt0jb9 = "sikgl8zt0jb9.voipservice.example";
    public static final String ot3cbdic4i52 = "ot3cbdic4i52.voipservice.example";
    public static final String h1cclpfr4v9j = "h1cclpfr4v9j.voipservice.example";
}
