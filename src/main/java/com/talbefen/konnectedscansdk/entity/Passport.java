/*
 * Holds one PassportData, which is fixed at construction and read through its getter.
 */
package com.talbefen.konnectedscansdk.entity;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Passport {
    private PassportData data;
}
