package au.com.zalsalix.notification;

import au.com.zalsalix.vo.CcnError;

/**
 * Implementers must also be a Context, because both GCM tasks cast them.
 */
public interface IGcmListener {
	
	/**
	 * Fired when a Registration/Un-Registration attempt has finished
	 */
	public void gcmRegistrationUpdated(CcnError error);
	
}
