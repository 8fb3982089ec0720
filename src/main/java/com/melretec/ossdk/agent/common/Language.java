/*
 * Integer constants for the language choices, numbered from AUTO (0) to ENGLISH (3).
 */
package com.melretec.ossdk.agent.common;

public interface Language {
    int AUTO = 0;
    int CHINA = 1;
    int TAIWAN = 2;
    int ENGLISH = 3;
}
