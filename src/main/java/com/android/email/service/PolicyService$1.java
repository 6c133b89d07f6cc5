/*
 * Binder stub for the policy service. Each remote call goes to the owning service's
 * SecurityPolicy, except setAccountHoldFlag, which calls the static SecurityPolicy method with the
 * service's stored context. Both fields are set in PolicyService.onBind before this binder is
 * returned.
 */
package com.android.email.service;

import com.android.email.SecurityPolicy;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.service.IPolicyService$Stub;

class PolicyService$1 extends IPolicyService$Stub {
	final PolicyService service;

	PolicyService$1(final PolicyService service) {
		this.service = service;
	}

	@Override
	public boolean isActive(final Policy policy) {
		return service.securityPolicy.isActive(policy);
	}

	@Override
	public void setAccountPolicy(final long accountId, final Policy policy,
			final String alternate) {
		service.securityPolicy.setAccountPolicy(accountId, policy,
				alternate);
	}

	@Override
	public void remoteWipe() {
		service.securityPolicy.remoteWipe();
	}

	@Override
	public void setAccountHoldFlag(final long accountId, final boolean enabled) {
		SecurityPolicy.setAccountHoldFlag(service.mContext,
				accountId, enabled);
	}
}
