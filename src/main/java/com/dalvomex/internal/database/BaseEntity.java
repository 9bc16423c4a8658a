package com.dalvomex.internal.database;

/**
 * Base of the rows the DAOs map; it gives BaseDao's type parameter its bound.
 */
public abstract class BaseEntity {
}
