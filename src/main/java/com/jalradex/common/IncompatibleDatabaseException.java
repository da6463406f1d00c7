package com.jalradex.common;

/**
 * Exception thrown when the entire database is incompatible.
 */
public class IncompatibleDatabaseException extends Exception
{
}
