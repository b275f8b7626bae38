/*
 * Declares an empty interface that asks implementers for no methods.
 */
package com.calverex.community.familymanagement.api.chooseMember;

public interface OnSelectFamilyMemberListener {
}
