/*
 * Variants looked up by name from a string resource; Step1 hides the change-store item.
 */
package com.gallara.rxlocal;

public enum RegistrationPresentationType {
    Default,
    State,
    City,
    Location,
    Step1
}
