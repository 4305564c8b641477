/*
 * Small stand-in for the Tencent open SDK's error type (com.tencent.tauth, not served by Maven
 * Central).
 */
package com.tencent.tauth;

public class UiError {
}
