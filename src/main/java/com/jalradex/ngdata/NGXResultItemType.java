/*
 * Lists result item kinds; IsPlated is its only constant.
 */
package com.jalradex.ngdata;

public enum NGXResultItemType {
    
    IsPlated;

}
