/*
 * Talks to the booking web service for static-data synchronisation and user details, and holds a
 * local string-hashing routine. synchronsieStaticData sends the stored LastSync value, then walks
 * each list section present in the response and writes it through the matching DAO.
 * saveUserDetails sends the user details and saves them locally only when the service reports
 * success. scramblePhrase turns a string into a hex digest using a SHA-1 shaped loop over 64-bit
 * longs, with its own constants, padding and word packing. The service is a single shared instance
 * whose context is replaced by each getInstance call.
 */
package au.com.zalsalix.service;

import android.content.Context;

import au.com.zalsalix.dao.LocationDAO;
import au.com.zalsalix.dao.ParameterDAO;
import au.com.zalsalix.dao.PointOfInterestDAO;
import au.com.zalsalix.dao.RankDAO;
import au.com.zalsalix.dao.RemarkDAO;
import au.com.zalsalix.lib.CcnRegion;
import au.com.zalsalix.lib.CcnStreet;
import au.com.zalsalix.lib.CcnSuburb;
import au.com.zalsalix.lib.LogHelper;
import au.com.zalsalix.lib.Parameter;
import au.com.zalsalix.lib.Remark;
import au.com.zalsalix.lib.Utilities;
import au.com.zalsalix.vo.CcnAuthentication;
import au.com.zalsalix.vo.CcnError;
import au.com.zalsalix.vo.CcnRank;
import au.com.zalsalix.vo.PointOfInterest;

import org.ksoap2.serialization.SoapObject;

/**
 * Simple controller. 
 * This handles all actions from the activtity with the web-service
 *
 */
public class AuthenticationService extends Remoter {
    /**
     * Shared instance; it is created lazily and never reset here.
     */
    public static AuthenticationService mInstance;
    
	public static AuthenticationService getInstance(Context context) {
		if(mInstance == null) {
			mInstance = new AuthenticationService();
		}
		// Overwritten on every call, so the DAOs use whichever context asked most recently.
		mInstance.mContext = context;
		return mInstance;
	}
	
	/**
	 * Returns the service's error object unchanged, and when it is not a success nothing is
	 * written locally. Each section is handled only if the response contains it, so a section the
	 * server omits leaves that table as it was.
	 */
	public CcnError synchronsieStaticData(){
		
		//Create request
        ParameterDAO paramDao = ParameterDAO.getInstance(mContext);
		Parameter lastSyncTime = paramDao.getParameter("LastSync");
		RemoterRequest request = new RemoterRequest("SynchroniseStaticData",false);
		request.addProperty("LastSyncTime", lastSyncTime.parameterValue);	
		request.addEnvelope();
		
		// Parse response
		RemoterResponse result = sendRequest(request);
		CcnError error = result.error;

		if(error.isSuccess()){
			
			// Get and save parameters
			if (result.hasProperty("Parameters")){
				LogHelper.Info("zalsaLix","Saving parameters");
	    		SoapObject objList = result.getProperty("Parameters");
				for(int i = 0; i < objList.getPropertyCount(); i++) {
	            	SoapObject obj = (SoapObject)objList.getProperty(i);
	            	Parameter param = new Parameter();
	            	param.parameterName = Utilities.parsePropertyString("ParameterName",obj);
	            	param.parameterValue = Utilities.parsePropertyString("ParameterValue",obj);
		        	// Each parameter is saved one by one with no prior delete, unlike the remarks
		        	// section below.
		        	paramDao.saveParameter(param);
				}			
	    	}
			
			// Get and save remarks
			if (result.hasProperty("Remarks")){
				LogHelper.Info("zalsaLix","Saving remarks");
				RemarkDAO remarkDao = new RemarkDAO(mContext);
				// Remarks are a full replace: the stored set is cleared before the new list is
				// inserted, so a Remarks section that is present but empty leaves no remarks.
				remarkDao.deleteRemarks();
	    		SoapObject objList = result.getProperty("Remarks");
				for(int i = 0; i < objList.getPropertyCount(); i++) {
	            	SoapObject obj = (SoapObject)objList.getProperty(i);
	            	Remark remark = new Remark();
	            	// The third argument is the fallback value handed to the parser, here 0 for
	            	// the ID.
	            	remark.remarkID = Utilities.parsePropertyInt("RemarkID",obj,0);
					remark.remarkText = Utilities.parsePropertyString("RemarkText",obj);
					remarkDao.insertRemark(remark);
				}	
			}
			
			// Get and save landmarks
			if (result.hasProperty("Landmarks")){
		    	LogHelper.Info("zalsaLix","Saving new landmarks");
		    	PointOfInterestDAO poiDao = PointOfInterestDAO.getInstance(mContext);
	    		SoapObject objList = result.getProperty("Landmarks");
				for(int i = 0; i < objList.getPropertyCount(); i++) {
	            	SoapObject obj = (SoapObject)objList.getProperty(i);
	            	// Each landmark, and each rank below, is built straight from its SOAP object
	            	// by the value class's constructor.
	            	PointOfInterest poi = new PointOfInterest(mContext, obj);
	            	poiDao.savePointOfInterest(poi);
				}			
	    	}
			
	    	// Get and save ranks
			if (result.hasProperty("Ranks")){
		    	LogHelper.Info("zalsaLix","Saving ranks");
		    	RankDAO rankDao = RankDAO.getInstance(mContext);
	    		SoapObject objList = result.getProperty("Ranks");
				for(int i = 0; i < objList.getPropertyCount(); i++) {
	            	SoapObject obj = (SoapObject)objList.getProperty(i);
	            	CcnRank rank = new CcnRank(mContext, obj);
	            	rankDao.saveRank(rank);
				}	
	    	}
			// One location DAO serves the regions, alias, street and popular-suburb sections
			// below.
			LocationDAO locDao = LocationDAO.getInstance(mContext);
        	if (result.hasProperty("Regions")){
            	LogHelper.Info("zalsaLix","Saving regions");
            	SoapObject objList = result.getProperty("Regions");
				for(int i = 0; i < objList.getPropertyCount(); i++) {
	            	SoapObject obj = (SoapObject)objList.getProperty(i);
	            	CcnRegion region = new CcnRegion();
	            	region.regionID = Utilities.parsePropertyInt("RegionID",obj,0);
	            	region.regionName = Utilities.parsePropertyString("RegionName",obj);
	            	region.latitude = Utilities.parsePropertyDouble("Latitude",obj,0);
	            	region.longitude = Utilities.parsePropertyDouble("Longitude",obj,0);
	            	// Fallbacks are 0 for the IDs and coordinates and false for IsActive.
	            	region.isActive = Utilities.parsePropertyBoolean("IsActive",obj,false);
	            	region.fleetID =  Utilities.parsePropertyInt("StandardFleetID",obj,0);
	            	region.phoneNumber = Utilities.parsePropertyString("StandardPhoneNumber",obj);
	            	
	            	locDao.saveRegion(region);
            	}
			}
        	
        	if (result.hasProperty("SuburbAlias")){
            	LogHelper.Info("zalsaLix","Saving suburb alias");
            	SoapObject objList = result.getProperty("SuburbAlias");
            	// Like remarks, aliases and popular suburbs are replaced wholesale, but only when
            	// their section is present. The delete runs even if the list is empty.
            	locDao.deleteSuburbAlias();
				for(int i = 0; i < objList.getPropertyCount(); i++) {
	            	SoapObject obj = (SoapObject)objList.getProperty(i);
	            	CcnSuburb suburbAlias = new CcnSuburb();
	            	// The region ID is passed alongside the suburb rather than stored on it.
	            	int regionID = Utilities.parsePropertyInt("RegionID",obj,0);
	            	
	            	suburbAlias.suburbID = Utilities.parsePropertyInt("SuburbID",obj,0);
	            	suburbAlias.suburbName = Utilities.parsePropertyString("SuburbName",obj);
	            	
	            	locDao.insertSuburbAlias(regionID, suburbAlias);
				}
			}
        	
        	if (result.hasProperty("SuburbStreets")){
	        	LogHelper.Info("zalsaLix","Saving new suburb streets");
	    		SoapObject objList = result.getProperty("SuburbStreets");
				for(int i = 0; i < objList.getPropertyCount(); i++) {
	            	SoapObject obj = (SoapObject)objList.getProperty(i);
	            	int regionID = Utilities.parsePropertyInt("RegionID",obj,0);
	            	
	            	CcnSuburb suburb = new CcnSuburb();
	            	suburb.suburbID = Utilities.parsePropertyInt("SuburbID",obj,0);
	            	suburb.suburbName = Utilities.parsePropertyString("SuburbName",obj);
	            	
	            	CcnStreet street = new CcnStreet();
	            	street.streetID = Utilities.parsePropertyInt("StreetID",obj,0);
	            	street.streetName = Utilities.parsePropertyString("StreetName",obj);
	            	
	            	// Each row carries one suburb and one street under a region, so a suburb with
	            	// many streets arrives as many rows.
	            	locDao.saveSuburbStreet(regionID, suburb, street);
				}	
	    	}
			
	    	if (result.hasProperty("PopularSuburbs")){
            	LogHelper.Info("zalsaLix","Saving popular suburbs");
            	SoapObject objList = result.getProperty("PopularSuburbs");
            	locDao.deletePopularSuburb();
				for(int i = 0; i < objList.getPropertyCount(); i++) {
	            	SoapObject obj = (SoapObject)objList.getProperty(i);
	            	CcnSuburb popularSuburb = new CcnSuburb();
	            	int regionID = Utilities.parsePropertyInt("RegionID",obj, 0);
	            	
	            	popularSuburb.suburbID = Utilities.parsePropertyInt("SuburbID", obj,0);
	            	popularSuburb.suburbName = Utilities.parsePropertyString("SuburbName", obj);
	            	
	            	locDao.insertPopularSuburb(regionID, popularSuburb);
				}
			}		
			LogHelper.Info("zalsaLix", "Sync Complete");
		}

		return error;
	}
	
	/**
	 *  Save user details permanently to database
	 */
	public CcnError saveUserDetails(CcnAuthentication userDetails){
		
		//Create request
		RemoterRequest request = new RemoterRequest("SaveUserDetails");
		
		//Add parameters
		request.addProperty("UserDetails", userDetails);
		request.addEnvelope();
		// Registers the namespace and element name against CcnAuthentication so the serializer can
		// handle the complex property added above.
		request.addMapping("http://ccnbookingservice.ccnetwork.com.au", "UserDetails", CcnAuthentication.class);
		
		// Parse response
		RemoterResponse result = sendRequest(request);
		CcnError error = result.error;
		LogHelper.Info("zalsaLix", "Called webmethod [" + request.soapAction + "] and got error message [" + error.errorMessage +"]");
		
		// Check for error, send message if appropriate
		if(error.isSuccess()) {
			// Runs only after the service confirms the save, so a failed call leaves the local
			// copy untouched.
			userDetails.saveLocally();
		}
		
		return error;
	}
	
    /**
     * Produces one value per character through ConvertCharToHex; for example, "Ab" gives [65, 98].
     */
    private static long[] ConvertStringToHex(String textPhrase)
	{
		char[] values = textPhrase.toCharArray();
		long[] hexPhrase = new long[values.length];
		
		for(int i=0; i < values.length; i++)
		{
			hexPhrase[i] = ConvertCharToHex(values[i]);
		}
		return hexPhrase;
	}
	
	private static long ConvertCharToHex(char letter)
	{
	    // Takes only the first byte of the character in the platform default charset. Bytes are
	    // signed, so a character whose first encoded byte is 0xC3 yields -61.
	    byte ret[] = Character.toString(letter).getBytes();
	    return ret[0];
	}

    /**
     * For a negative value, the arithmetic shift fills with ones: rotateLeft(-2, 5) gives -1,
     * whereas Long.rotateLeft(-2, 5) gives -33.
     */
    private static long rotateLeft(long value, int count) {// shift left by count positions, or-ed with the arithmetic right shift of the rest
		return ((value << count) | (value >> (64 - count)));
	}
	/**
	 * Hash the login data using a SHA-1 style digest
	 * @param textPhrase
	 * @return
	 */
	public static String scramblePhrase(String textPhrase){

		// Stays empty if any step throws, so callers get an empty string after the error is
		// logged.
		String digest = "";

		try
		{
			//Convert strings to byte values
			long[] bmsg = ConvertStringToHex(textPhrase);
			// The length is encoded as its decimal digits; for example, a 12-character phrase
			// gives "12", which is [49, 50].
			long[] msgLen = ConvertStringToHex(Integer.toString(textPhrase.length()));
			
			// Variables 
			long h0 = Long.decode("0x69462e5e40");
	        long h1 = Long.decode("0x6f3171594a");
	        long h2 = Long.decode("0x4253315b75");
	        long h3 = Long.decode("0x264b5e2a6b");
	        long h4 = Long.decode("0x70714f4e5e");
	        long a=0,b=0,c=0,d=0,e=0,f=0,k=0,temp=0;

			int chunkLength = 64;// Chunksize is 64 values
			double numChunk = Double.valueOf(bmsg.length)/Double.valueOf(chunkLength);
			// Allocates one 64-slot block per started 64 characters; for example, 70 characters
			// give ceil(70/64) = 2 blocks.
			int numChunks = (int)(Math.ceil(numChunk));
			long[][] arrMsg = new long[numChunks][chunkLength];
			
			int x = 0;
			int y = 0;
			int lenStart = 0;
			int z = 0;
			
			// Fills the blocks left to right. Afterwards x and y point at the first free slot; for
			// example, 70 characters leave x = 1 and y = 6.
			for(int i=0; i < bmsg.length; i++)//Used For Constructing the MSG arrays
			{
				arrMsg[x][y] = bmsg[i];
				y++;
				
				if (y == chunkLength)
				{
					x++;
					y = 0;
				}
			}
		
			//Append the length of the message to LP
			lenStart = chunkLength - msgLen.length;	
			z=0;
			// Pads the last block with a '1' (49) at slot y, then '0' (48) up to lenStart, then
			// the length digits in the final slots. For 12 characters, slot 12 is 49, slots 13 to
			// 61 are 48, and slots 62 and 63 are 49 and 50. When the length is an exact multiple
			// of 64, including zero, x equals numChunks, the write throws, and the result is an
			// empty string.
			for(int i = y; i < chunkLength; i++) 
			{
				if(i==y)//This is where the "1" goes
				{
					arrMsg[x][i] = ConvertCharToHex('1');
				
				}else if(i < lenStart && i!= y)
				{
					arrMsg[x][i] = ConvertCharToHex('0');
					
				}else
				{
					if(z < msgLen.length)
					{
						arrMsg[x][i] = msgLen[z];
						
						z++;
					}
				}
			}	
		
			
			for(int i = 0; i < numChunks; i++) 
			{
				// sum each group of four values into one of sixteen words
				int numChunkWorks = 16;
				int chunkWordLen = 4;
				int numWords = 80;
				long[] chunkArray = new long[numWords];
			
				int chunkPos = 0; //just keeps count 
				// For example, a group "abcd" becomes 97+98+99+100 = 394. These are plain
				// additions, so different groups with the same total give the same word.
				for(int i1=0; i1 < numChunkWorks; i1++)
				{
					for(int j = 0; j < chunkWordLen; j++)
					{
						chunkArray[i1] += arrMsg[i][chunkPos]; 
						chunkPos++;
					}
				}
				
				// Expands to 80 words by XORing the words 3, 8, 14 and 16 places back and rotating
				// the result left one bit with Long.rotateLeft.
				for(int i1=numChunkWorks; i1 < numWords; i1++)
				{					
					long w = chunkArray[i1-3]^chunkArray[i1-8]^chunkArray[i1-16]^chunkArray[i1-14];
					chunkArray[i1] = Long.rotateLeft(w, 1);			                  
				}
				
				// Initialize hash value for this chunk:
		        a = h0;
		        b = h1;
		        c = h2;
		        d = h3;
		        e = h4;
		        
		        // Four stages of 20 rounds each use a different mixing function and constant:
		        // choice for rounds 0 to 19, parity for 20 to 39, majority for 40 to 59, and
		        // parity again for 60 to 79. All arithmetic is on 64-bit longs and wraps silently
		        // on overflow.
		        for(int i1 = 0; i1 < numWords; i1++)
		        {
		        	if(0<=i1 && i1<=19)
		        	{
		        		f = (b&c) | ((~b)&d);
		        		k = Long.decode("0x292d247876");
		        	}
		        	else if(20<=i1 && i1<=39)
		        	{
		        		f = b^c^d;
		        		k = Long.decode("0x623f704459");
		        	}
		        	else if(40<=i1 && i1<=59)
		        	{
		        		f = (b&c) | (b&d) | (c&d); 
		        		k = Long.decode("0x25204c7574");
		        	}
		        	else
		        	{
		        		f = b^c^d;
		        		k = Long.decode("0x61366c2665");
		        	}

		        	// Uses the local rotateLeft, not Long.rotateLeft, for both the 5-bit and the
		        	// 30-bit rotations.
		        	temp = rotateLeft(a,5) + f + e + k + chunkArray[i1];
		        	e = d;
		        	d = c;
		        	c = rotateLeft(b,30);
		        	b = a;
		        	a = temp;
		        }
		        
		        // The state carries over between blocks, so each block's result feeds the next
		        // one.
		        h0 += a;
		        h1 += b;
		        h2 += c;
		        h3 += d;
		        h4 += e;
			}
			
			// Long.toHexString drops leading zeros and writes negative values as 16 digits, so the
			// digest length varies with the values.
			digest = Long.toHexString(h0) + Long.toHexString(h1) + Long.toHexString(h2) + Long.toHexString(h3) + Long.toHexString(h4);
		}catch(Exception ex)
		{
			LogHelper.Error("zalsaLix", ex);
		}
		
		// Upper-cased hex, or an empty string after an error.
		return digest.toUpperCase();
	}
}
