/*
 * Encodings accepted by NSString.dataUsingEncoding; UTF8 is the only constant.
 */
package com.dratefen.ios.foundation;

public enum NSStringEncoding
{
    UTF8;
}
