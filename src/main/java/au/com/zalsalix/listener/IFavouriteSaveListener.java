package au.com.zalsalix.listener;

import au.com.zalsalix.vo.CcnError;
import au.com.zalsalix.vo.CcnFavourite;

/**
 * Listener facility for receiving notification of save favourite results from the schedule manager
 *
 */
public interface IFavouriteSaveListener {

	/**
	 * Called upon completion of a save of a favourite booking
	 * @param errorResult Any error that may have occurred during the update
	 * @param savedFavourite The favourite that was saved
	 */
	public void favouriteSaved (CcnError errorResult, CcnFavourite savedFavourite);
	
}
