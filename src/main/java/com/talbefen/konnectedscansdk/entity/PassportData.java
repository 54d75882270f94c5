/*
 * Holds the fields read from a passport, with the document image as Base64; all of them are set
 * once through the constructor.
 */
package com.talbefen.konnectedscansdk.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PassportData {
    private String documentImageBase64;
    private String name;
    private String passportNo;
    private String gender;
    private String dob;
    private String country;
}
