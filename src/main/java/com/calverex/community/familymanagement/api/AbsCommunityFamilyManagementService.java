/*
 * Defines an abstract MicroService contract with one operation, chooseFamilyMember, which each
 * concrete subclass must implement.
 */
package com.calverex.community.familymanagement.api;

import android.content.Context;

import com.calverex.community.familymanagement.api.chooseMember.ChooseMemberConfig;
import com.calverex.community.familymanagement.api.chooseMember.OnSelectFamilyMemberListener;
import com.calverex.community.management.domain.HouseMember;
import com.calverex.smart.api.service.MicroService;

import java.util.List;

public abstract class AbsCommunityFamilyManagementService extends MicroService {

    /**
     * Returns nothing, so any chosen member can only reach the caller through the listener or
     * other side effects; the contract sets no rule for a null or empty memberBeanList.
     */
    public abstract void chooseFamilyMember( Context context, ChooseMemberConfig chooseMemberConfig, List<HouseMember> memberBeanList,  OnSelectFamilyMemberListener listener );

}
