/*
 * Empty class with no fields or methods; its instances carry only their type.
 */
package com.jalradex.components;

public class FPReprocessEvent
{
}
