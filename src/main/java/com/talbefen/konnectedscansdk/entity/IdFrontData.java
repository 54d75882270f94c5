/*
 * Holds the fields read from the front of an ID card; after construction, only the document image
 * can be replaced, through its setter.
 */
package com.talbefen.konnectedscansdk.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class IdFrontData {
    @Setter
    private String documentImageBase64;
    private String icNo;
    private String street;
    private String city;
    private String name;
    private String state;
    private String zipCode;
    private String dob;
    private String gender;
}
