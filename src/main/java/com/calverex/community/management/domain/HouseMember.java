/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.calverex.community.management.domain;

public class HouseMember {
}
