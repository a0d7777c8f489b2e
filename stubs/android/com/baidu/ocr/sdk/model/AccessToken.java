// Stands in for the Baidu OCR SDK's AccessToken (not served by any registry); local recognition needs no token.
package com.baidu.ocr.sdk.model;

public class AccessToken {
}
