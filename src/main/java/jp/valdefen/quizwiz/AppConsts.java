/*
 * Holds the shop's product identifiers, maps them to display-name string resources, and exposes
 * one value that comes from a native library. Each id starts with SHOPITEM_PREFIX. itemCodeId
 * lists the ids that have names, and itemNameId, declared just before it, holds the resource for
 * each one at the same index. getProductNameById walks itemCodeId, stops at the first id that
 * contains the query, and resolves the resource at that index through the given Activity. The
 * static block loads the native library when the class initializes, which is what getAppLicenseKey
 * relies on.
 */
package jp.valdefen.quizwiz;

import android.app.Activity;
import android.util.Log;

/**
 * Final, so it cannot be subclassed. Every member is static, so callers use the class itself
 * rather than an instance.
 */
public final class AppConsts
{
	
	/**
	 * Runs once, when the class initializes. The String constants below are compile-time constants
	 * that javac inlines at their use sites, so reading only those does not run this block.
	 * Touching the arrays, getProductNameById or getAppLicenseKey does run it.
	 */
	static
	{
		// If the library cannot be loaded, this throws UnsatisfiedLinkError and class
		// initialization fails. Later uses of the arrays and methods then fail with
		// NoClassDefFoundError instead of running.
		System.loadLibrary("appconsts");
	}
	
	/**
	 * Every ITEM_ID_ built by concatenation follows this value, and so does every comparison made
	 * in getProductNameById. The three P-Crystal ids are written as literals and would not follow
	 * a change to it.
	 */
	public static final String SHOPITEM_PREFIX = "jp.valdefen.quizwiz.";
	
	/**
	 * A constant plus a literal is still a compile-time constant, so ITEM_ID_CRYSTAL1 is the
	 * single string "jp.valdefen.quizwiz.crystal1", baked into each class that uses it. Code
	 * compiled against an older value keeps the old string until it is rebuilt.
	 */
	public static final String ITEM_ID_CRYSTAL1 = SHOPITEM_PREFIX + "crystal1";
	public static final String ITEM_ID_CRYSTAL6 = SHOPITEM_PREFIX + "crystal6";
	public static final String ITEM_ID_CRYSTAL12 = SHOPITEM_PREFIX + "crystal12";
	public static final String ITEM_ID_CRYSTAL30 = SHOPITEM_PREFIX + "crystal30";
	public static final String ITEM_ID_CRYSTAL60 = SHOPITEM_PREFIX + "crystal60";
	public static final String ITEM_ID_CRYSTAL85 = SHOPITEM_PREFIX + "crystal85";
	
	/**
	 * The d_ ids sit at indices 6 to 10 of itemCodeId, directly after the six plain crystal ids at
	 * 0 to 5. This group has no crystal1 variant.
	 */
	public static final String ITEM_ID_D_CRYSTAL6 = SHOPITEM_PREFIX + "d_crystal6";
	public static final String ITEM_ID_D_CRYSTAL12 = SHOPITEM_PREFIX + "d_crystal12";
	public static final String ITEM_ID_D_CRYSTAL30 = SHOPITEM_PREFIX + "d_crystal30";
	public static final String ITEM_ID_D_CRYSTAL60 = SHOPITEM_PREFIX + "d_crystal60";
	public static final String ITEM_ID_D_CRYSTAL85 = SHOPITEM_PREFIX + "d_crystal85";
	
	
	/**
	 * Not listed in itemCodeId, and no listed id contains this string, so getProductNameById
	 * returns the empty string for it.
	 */
	public static final String ITEM_ID_ADS_REMOVER 	= SHOPITEM_PREFIX + "removeads";
	/**
	 * The cb1, cb2, db1 and db2 groups fill indices 11 to 34 of itemCodeId, six ids each, in
	 * ascending crystal order from 1 to 85.
	 */
	public static final String ITEM_ID_CB1_CRYSTAL1 	= SHOPITEM_PREFIX + "cb1_crystal1";
	public static final String ITEM_ID_CB1_CRYSTAL6 	= SHOPITEM_PREFIX + "cb1_crystal6";
	public static final String ITEM_ID_CB1_CRYSTAL12 	= SHOPITEM_PREFIX + "cb1_crystal12";
	public static final String ITEM_ID_CB1_CRYSTAL30 	= SHOPITEM_PREFIX + "cb1_crystal30";
	public static final String ITEM_ID_CB1_CRYSTAL60 	= SHOPITEM_PREFIX + "cb1_crystal60";
	public static final String ITEM_ID_CB1_CRYSTAL85 	= SHOPITEM_PREFIX + "cb1_crystal85";
	public static final String ITEM_ID_CB2_CRYSTAL1 	= SHOPITEM_PREFIX + "cb2_crystal1";
	public static final String ITEM_ID_CB2_CRYSTAL6 	= SHOPITEM_PREFIX + "cb2_crystal6";
	public static final String ITEM_ID_CB2_CRYSTAL12 	= SHOPITEM_PREFIX + "cb2_crystal12";
	public static final String ITEM_ID_CB2_CRYSTAL30 	= SHOPITEM_PREFIX + "cb2_crystal30";
	public static final String ITEM_ID_CB2_CRYSTAL60 	= SHOPITEM_PREFIX + "cb2_crystal60";
	public static final String ITEM_ID_CB2_CRYSTAL85 	= SHOPITEM_PREFIX + "cb2_crystal85";
	public static final String ITEM_ID_DB1_CRYSTAL1 	= SHOPITEM_PREFIX + "db1_crystal1";
	public static final String ITEM_ID_DB1_CRYSTAL6 	= SHOPITEM_PREFIX + "db1_crystal6";
	public static final String ITEM_ID_DB1_CRYSTAL12 	= SHOPITEM_PREFIX + "db1_crystal12";
	public static final String ITEM_ID_DB1_CRYSTAL30 	= SHOPITEM_PREFIX + "db1_crystal30";
	public static final String ITEM_ID_DB1_CRYSTAL60 	= SHOPITEM_PREFIX + "db1_crystal60";
	public static final String ITEM_ID_DB1_CRYSTAL85 	= SHOPITEM_PREFIX + "db1_crystal85";
	public static final String ITEM_ID_DB2_CRYSTAL1 	= SHOPITEM_PREFIX + "db2_crystal1";
	public static final String ITEM_ID_DB2_CRYSTAL6 	= SHOPITEM_PREFIX + "db2_crystal6";
	public static final String ITEM_ID_DB2_CRYSTAL12 	= SHOPITEM_PREFIX + "db2_crystal12";
	public static final String ITEM_ID_DB2_CRYSTAL30 	= SHOPITEM_PREFIX + "db2_crystal30";
	public static final String ITEM_ID_DB2_CRYSTAL60 	= SHOPITEM_PREFIX + "db2_crystal60";
	public static final String ITEM_ID_DB2_CRYSTAL85 	= SHOPITEM_PREFIX + "db2_crystal85";
	
	/**
	 * The 8_ and d_8_ ids occupy indices 35 to 45 of itemCodeId. Their itemNameId entries reuse
	 * the same resources as indices 0 to 10, so they get the same display names as the plain and
	 * d_ ids.
	 */
	public static final String ITEM_ID_8_CRYSTAL1 		= SHOPITEM_PREFIX + "8_crystal1";
	public static final String ITEM_ID_8_CRYSTAL6 		= SHOPITEM_PREFIX + "8_crystal6";
	public static final String ITEM_ID_8_CRYSTAL12 		= SHOPITEM_PREFIX + "8_crystal12";
	public static final String ITEM_ID_8_CRYSTAL30 		= SHOPITEM_PREFIX + "8_crystal30";
	public static final String ITEM_ID_8_CRYSTAL60 		= SHOPITEM_PREFIX + "8_crystal60";
	public static final String ITEM_ID_8_CRYSTAL85 		= SHOPITEM_PREFIX + "8_crystal85";
	public static final String ITEM_ID_D_8_CRYSTAL6 	= SHOPITEM_PREFIX + "d_8_crystal6";
	public static final String ITEM_ID_D_8_CRYSTAL12 	= SHOPITEM_PREFIX + "d_8_crystal12";
	public static final String ITEM_ID_D_8_CRYSTAL30 	= SHOPITEM_PREFIX + "d_8_crystal30";
	public static final String ITEM_ID_D_8_CRYSTAL60 	= SHOPITEM_PREFIX + "d_8_crystal60";
	public static final String ITEM_ID_D_8_CRYSTAL85 	= SHOPITEM_PREFIX + "d_8_crystal85";
	/**
	 * The four pgacha ids follow at indices 46 to 49, and the two once22 ids at 50 and 51.
	 */
	public static final String ITEM_ID_PGACHA_5000 		= SHOPITEM_PREFIX + "pgacha_5000";
	public static final String ITEM_ID_PGACHA_LH_5000 	= SHOPITEM_PREFIX + "pgacha_lh_5000";
	public static final String ITEM_ID_PGACHA_20_4900	= SHOPITEM_PREFIX + "pgacha_20_4900";
	public static final String ITEM_ID_PGACHA_21_4900 	= SHOPITEM_PREFIX + "pgacha_21_4900";
	
	public static final String ITEM_ID_ONCE22_1_4900 	= SHOPITEM_PREFIX + "once22_1_4900";
	public static final String ITEM_ID_ONCE22_2_4900 	= SHOPITEM_PREFIX + "once22_2_4900";
	
	/**
	 * In itemCodeId this id is at index 52 and is followed by ITEM_ID_C6CP_85 and
	 * ITEM_ID_CPTG19_85, which is not their declaration order here. The arrays, not these
	 * declarations, set each id's index.
	 */
	public static final String ITEM_ID_CTCT_85 			= SHOPITEM_PREFIX + "ctct_85";
	
	public static final String ITEM_ID_GA20_1_85		= SHOPITEM_PREFIX + "ga20_1_85";
	public static final String ITEM_ID_GA20_2_85		= SHOPITEM_PREFIX + "ga20_2_85";
	
	public static final String ITEM_ID_CPTG19_85		= SHOPITEM_PREFIX + "cptg19_85";
	
	public static final String ITEM_ID_T_10_CRYSTAL1 	= SHOPITEM_PREFIX + "t_10_crystal1";
	public static final String ITEM_ID_T_10_CRYSTAL6 	= SHOPITEM_PREFIX + "t_10_crystal6";
	public static final String ITEM_ID_T_10_CRYSTAL12 	= SHOPITEM_PREFIX + "t_10_crystal12";
	public static final String ITEM_ID_T_10_CRYSTAL30 	= SHOPITEM_PREFIX + "t_10_crystal30";
	public static final String ITEM_ID_T_10_CRYSTAL60 	= SHOPITEM_PREFIX + "t_10_crystal60";
	public static final String ITEM_ID_T_10_CRYSTAL85 	= SHOPITEM_PREFIX + "t_10_crystal85";
	
	/**
	 * The 10_ group sits at indices 61 to 65, directly after the t_10 group at 55 to 60. A bare
	 * query "10_crystal12" would stop at index 57, t_10_crystal12, before reaching index 61. The
	 * full id "jp.valdefen.quizwiz.10_crystal12" matches only index 61, because in the t_10 ids
	 * the prefix is followed by "t_".
	 */
	public static final String ITEM_ID_10_CRYSTAL12 	= SHOPITEM_PREFIX + "10_crystal12";
	public static final String ITEM_ID_10_CRYSTAL33 	= SHOPITEM_PREFIX + "10_crystal33";
	public static final String ITEM_ID_10_CRYSTAL57 	= SHOPITEM_PREFIX + "10_crystal57";
	public static final String ITEM_ID_10_CRYSTAL85 	= SHOPITEM_PREFIX + "10_crystal85";
	public static final String ITEM_ID_10_CRYSTAL162 	= SHOPITEM_PREFIX + "10_crystal162";
	
	public static final String ITEM_ID_C7CP_1_85 		= SHOPITEM_PREFIX + "c7cp_1_85";
	public static final String ITEM_ID_C7CP_2_85		= SHOPITEM_PREFIX + "c7cp_2_85";
	public static final String ITEM_ID_C6CP_85 			= SHOPITEM_PREFIX + "c6cp_85";
	
	public static final String ITEM_ID_ONCE23_1_4900	= SHOPITEM_PREFIX + "once23_1_4900";
	public static final String ITEM_ID_ONCE23_2_4900	= SHOPITEM_PREFIX + "once23_2_4900";
	public static final String ITEM_ID_ONCE23_3_4900	= SHOPITEM_PREFIX + "once23_3_4900";
	public static final String ITEM_ID_ONCE23_4_4900	= SHOPITEM_PREFIX + "once23_4_4900";
	public static final String ITEM_ID_ONCE23_5_4900	= SHOPITEM_PREFIX + "once23_5_4900";
	public static final String ITEM_ID_ONCE23_6_4900	= SHOPITEM_PREFIX + "once23_6_4900";
	
	public static final String ITEM_ID_DECK_1_19800 	= SHOPITEM_PREFIX + "deck_1_19800";
	public static final String ITEM_ID_DECK_2_19800 	= SHOPITEM_PREFIX + "deck_2_19800";
	public static final String ITEM_ID_DECK_3_19800 	= SHOPITEM_PREFIX + "deck_3_19800";
	public static final String ITEM_ID_DECK_4_19800 	= SHOPITEM_PREFIX + "deck_4_19800";
	public static final String ITEM_ID_DECK_5_19800 	= SHOPITEM_PREFIX + "deck_5_19800";
	public static final String ITEM_ID_DECK_6_19800 	= SHOPITEM_PREFIX + "deck_6_19800";
	public static final String ITEM_ID_DECK_7_3900 		= SHOPITEM_PREFIX + "deck_7_3900";
	public static final String ITEM_ID_DECK_8_3900 		= SHOPITEM_PREFIX + "deck_8_3900";
	public static final String ITEM_ID_DECK_9_3900 		= SHOPITEM_PREFIX + "deck_9_3900";
	public static final String ITEM_ID_DECK_10_3900 	= SHOPITEM_PREFIX + "deck_10_3900";
	public static final String ITEM_ID_DECK_11_3900 	= SHOPITEM_PREFIX + "deck_11_3900";
	public static final String ITEM_ID_DECK_12_3900 	= SHOPITEM_PREFIX + "deck_12_3900";
	public static final String ITEM_ID_DECK_13_3900 	= SHOPITEM_PREFIX + "deck_13_3900";
	public static final String ITEM_ID_DECK_14_3900 	= SHOPITEM_PREFIX + "deck_14_3900";
	public static final String ITEM_ID_DECK_15_3900 	= SHOPITEM_PREFIX + "deck_15_3900";
	public static final String ITEM_ID_DECK_16_3900 	= SHOPITEM_PREFIX + "deck_16_3900";
	public static final String ITEM_ID_C9CP_1_85		= SHOPITEM_PREFIX + "c9cp_1_85";
	public static final String ITEM_ID_C9CP_2_85		= SHOPITEM_PREFIX + "c9cp_2_85";
	public static final String ITEM_ID_C9CP_3_85		= SHOPITEM_PREFIX + "c9cp_3_85";
	
	public static final String ITEM_ID_C8CP_1_85		= SHOPITEM_PREFIX + "c8cp_1_85";
	public static final String ITEM_ID_C8CP_2_85		= SHOPITEM_PREFIX + "c8cp_2_85";
	
	public static final String ITEM_ID_FNCP_85		 	= SHOPITEM_PREFIX + "fncp_85";
	/**
	 * The two mngtc2 ids are not adjacent in itemCodeId. The _12 id is at index 73, after
	 * ITEM_ID_FNCP_85, and the _13 id is at 79, after the ga22_1/ga22_2 pair. A new id must go
	 * into both arrays at the same position.
	 */
	public static final String ITEM_ID_MNGTC2_12		= SHOPITEM_PREFIX + "mngtc2_12";
	public static final String ITEM_ID_MNGTC2_13		= SHOPITEM_PREFIX + "mngtc2_13";
	
	public static final String ITEM_ID_GA22_1_85		= SHOPITEM_PREFIX + "ga22_1_85";
	public static final String ITEM_ID_GA22_2_85		= SHOPITEM_PREFIX + "ga22_2_85";
	
	public static final String ITEM_ID_C10CP_1_85		= SHOPITEM_PREFIX + "c10cp_1_85";
	public static final String ITEM_ID_C10CP_2_85		= SHOPITEM_PREFIX + "c10cp_2_85";
	public static final String ITEM_ID_C10CP_3_85		= SHOPITEM_PREFIX + "c10cp_3_85";
	
	public static final String ITEM_ID_GA23_1_85		= SHOPITEM_PREFIX + "ga23_1_85";
	public static final String ITEM_ID_GA23_2_85		= SHOPITEM_PREFIX + "ga23_2_85";
	public static final String ITEM_ID_GA23_3_85		= SHOPITEM_PREFIX + "ga23_3_85";
	
	public static final String ITEM_ID_10_202210_C13	= SHOPITEM_PREFIX + "10_202210_c13";
	public static final String ITEM_ID_10_202210_C33	= SHOPITEM_PREFIX + "10_202210_c33";
	public static final String ITEM_ID_10_202210_C59	= SHOPITEM_PREFIX + "10_202210_c59";
	public static final String ITEM_ID_10_202210_C85	= SHOPITEM_PREFIX + "10_202210_c85";
	public static final String ITEM_ID_10_202210_C162	= SHOPITEM_PREFIX + "10_202210_c162";
	/**
	 * The four once24 ids are the last entries of both arrays, at indices 115 to 118. Appending a
	 * product means appending to itemCodeId and itemNameId together.
	 */
	public static final String ITEM_ID_ONCE24_1_9800	= SHOPITEM_PREFIX + "once24_1_9800";
	public static final String ITEM_ID_ONCE24_2_6900	= SHOPITEM_PREFIX + "once24_2_6900";
	public static final String ITEM_ID_ONCE24_3_4900	= SHOPITEM_PREFIX + "once24_3_4900";
	public static final String ITEM_ID_ONCE24_4_2900	= SHOPITEM_PREFIX + "once24_4_2900";
	
	/**
	 * These are indices 85 and 86. A bare query "ga22_1" would stop at index 77 (ga22_1_85) before
	 * reaching ga22_11_85, but the full ids do not contain one another.
	 */
	public static final String ITEM_ID_GA22_11_85		= SHOPITEM_PREFIX + "ga22_11_85";
	public static final String ITEM_ID_GA22_12_85		= SHOPITEM_PREFIX + "ga22_12_85";
	
	//P-Crystal
	public static final String ITEM_ID_PCRYSTAL20 			= "jp.valdefen.quizwiz.pcry20";
	/**
	 * Like the other two P-Crystal ids, this is a full literal that matches SHOPITEM_PREFIX now.
	 * They appear only in pointItemId, and no itemCodeId entry contains them, so
	 * getProductNameById returns "" for them.
	 */
	public static final String ITEM_ID_PCRYSTAL42 			= "jp.valdefen.quizwiz.pcry42";
	public static final String ITEM_ID_PCRYSTAL90 			= "jp.valdefen.quizwiz.pcry90";
	
	/**
	 * These two codes are distinct and are inlined into callers as compile-time constants. No code
	 * in this class reads them.
	 */
	public static final int IAB_STATUS_SUCCESS = 100;
	public static final int IAB_STATUS_PURCHASED_ALREADY = 101;
	
	
	/**
	 * A fixed literal: it is not derived from itemCodeId.length, which is 119, and no code in this
	 * class reads it.
	 */
	public static final int PURCHASE_ITEM_COUNT = 11;
	
	//display name resource for each entry of itemCodeId, same index
	public final static int[] itemNameId = {
		
		R.string.item_name_crytal1,
		R.string.item_name_crystal6,
		R.string.item_name_crystal12,
		R.string.item_name_crystal30,
		R.string.item_name_crystal60,
		R.string.item_name_crystal85,
		R.string.item_name_d_crystal6,
		R.string.item_name_d_crystal12,
		R.string.item_name_d_crystal30,
		R.string.item_name_d_crystal60,
		R.string.item_name_d_crystal85,
		
		R.string.item_name_cb1_crytal1,
		R.string.item_name_cb1_crystal6,
		R.string.item_name_cb1_crystal12,
		R.string.item_name_cb1_crystal30,
		R.string.item_name_cb1_crystal60,
		R.string.item_name_cb1_crystal85,
		R.string.item_name_cb2_crytal1,
		R.string.item_name_cb2_crystal6,
		R.string.item_name_cb2_crystal12,
		R.string.item_name_cb2_crystal30,
		R.string.item_name_cb2_crystal60,
		R.string.item_name_cb2_crystal85,
		R.string.item_name_db1_crytal1,
		R.string.item_name_db1_crystal6,
		R.string.item_name_db1_crystal12,
		R.string.item_name_db1_crystal30,
		R.string.item_name_db1_crystal60,
		R.string.item_name_db1_crystal85,
		R.string.item_name_db2_crytal1,
		R.string.item_name_db2_crystal6,
		R.string.item_name_db2_crystal12,
		R.string.item_name_db2_crystal30,
		R.string.item_name_db2_crystal60,
		R.string.item_name_db2_crystal85,
		
		R.string.item_name_crytal1,
		R.string.item_name_crystal6,
		R.string.item_name_crystal12,
		R.string.item_name_crystal30,
		R.string.item_name_crystal60,
		R.string.item_name_crystal85,
		R.string.item_name_d_crystal6,
		R.string.item_name_d_crystal12,
		R.string.item_name_d_crystal30,
		R.string.item_name_d_crystal60,
		R.string.item_name_d_crystal85,
		
		R.string.item_name_pgacha_5000,
		R.string.item_name_pgacha_lh_5000,
		R.string.item_name_pgacha_20_4900,
		R.string.item_name_pgacha_21_4900,
		
		R.string.item_name_once22_1_4900,
		R.string.item_name_once22_2_4900,
		
		R.string.item_name_ctct_85,
		R.string.item_name_c6cp_85,
		R.string.item_name_cptg19_85,
		
		R.string.item_name_t_10_crystal1,
		R.string.item_name_t_10_crystal6,
		R.string.item_name_t_10_crystal12,
		R.string.item_name_t_10_crystal30,
		R.string.item_name_t_10_crystal60,
		R.string.item_name_t_10_crystal85,
		
		R.string.item_name_10_crystal12,
		R.string.item_name_10_crystal33,
		R.string.item_name_10_crystal57,
		R.string.item_name_10_crystal85,
		R.string.item_name_10_crystal162,
		
		R.string.item_name_c7cp_1_85,
		R.string.item_name_c7cp_2_85,
		
		R.string.item_name_ga20_1_85,
		R.string.item_name_ga20_2_85,
		
		R.string.item_name_c8cp_1_85,
		R.string.item_name_c8cp_2_85,
		
		R.string.item_name_fncp_85,
		R.string.item_name_mngtc2_12,
		
		R.string.item_name_c9cp_1_85,
		R.string.item_name_c9cp_2_85,
		R.string.item_name_c9cp_3_85,
		
		R.string.item_name_ga22_1_85,
		R.string.item_name_ga22_2_85,
		
		R.string.item_name_mngtc2_13,
		R.string.item_name_10_202210_c13,
		R.string.item_name_10_202210_c33,
		R.string.item_name_10_202210_c59,
		R.string.item_name_10_202210_c85,
		R.string.item_name_10_202210_c162,
		
		R.string.item_name_ga22_11_85,
		R.string.item_name_ga22_12_85,
		
		R.string.item_name_once23_1_4900,
		R.string.item_name_once23_2_4900,
		R.string.item_name_once23_3_4900,
		R.string.item_name_once23_4_4900,
		R.string.item_name_once23_5_4900,
		R.string.item_name_once23_6_4900,
		
		R.string.item_name_deck_1_19800,
		R.string.item_name_deck_2_19800,
		R.string.item_name_deck_3_19800,
		R.string.item_name_deck_4_19800,
		R.string.item_name_deck_5_19800,
		R.string.item_name_deck_6_19800,
		
		R.string.item_name_deck_7_3900,
		R.string.item_name_deck_8_3900,
		R.string.item_name_deck_9_3900,
		R.string.item_name_deck_10_3900,
		R.string.item_name_deck_11_3900,
		R.string.item_name_deck_12_3900,
		
		R.string.item_name_deck_13_3900,
		R.string.item_name_deck_14_3900,
		R.string.item_name_deck_15_3900,
		R.string.item_name_deck_16_3900,
		
		R.string.item_name_c10cp_1_85,
		R.string.item_name_c10cp_2_85,
		R.string.item_name_c10cp_3_85,
		
		R.string.item_name_ga23_1_85,
		R.string.item_name_ga23_2_85,
		R.string.item_name_ga23_3_85,
		
		R.string.item_name_once24_1_9800,
		R.string.item_name_once24_2_6900,
		R.string.item_name_once24_3_4900,
		R.string.item_name_once24_4_2900
	};
	
	/**
	 * Parallel to itemNameId: the id at index i is named by itemNameId[i], and both arrays run
	 * from 0 to 118. getProductNameById uses the index found here to read itemNameId, so both
	 * arrays must keep the same order and length. A shorter itemNameId would throw
	 * ArrayIndexOutOfBoundsException, and an entry shifted in only one array would show the wrong
	 * name. The reference is final, but any caller can still reassign elements.
	 */
	public final static String[] itemCodeId = {
		ITEM_ID_CRYSTAL1,
		ITEM_ID_CRYSTAL6,
		ITEM_ID_CRYSTAL12,
		ITEM_ID_CRYSTAL30,
		ITEM_ID_CRYSTAL60,
		ITEM_ID_CRYSTAL85,
		ITEM_ID_D_CRYSTAL6,
		ITEM_ID_D_CRYSTAL12,
		ITEM_ID_D_CRYSTAL30,
		ITEM_ID_D_CRYSTAL60,
		ITEM_ID_D_CRYSTAL85,
		
		ITEM_ID_CB1_CRYSTAL1,
		ITEM_ID_CB1_CRYSTAL6,
		ITEM_ID_CB1_CRYSTAL12,
		ITEM_ID_CB1_CRYSTAL30,
		ITEM_ID_CB1_CRYSTAL60,
		ITEM_ID_CB1_CRYSTAL85,
		ITEM_ID_CB2_CRYSTAL1,
		ITEM_ID_CB2_CRYSTAL6,
		ITEM_ID_CB2_CRYSTAL12,
		ITEM_ID_CB2_CRYSTAL30,
		ITEM_ID_CB2_CRYSTAL60,
		ITEM_ID_CB2_CRYSTAL85,
		ITEM_ID_DB1_CRYSTAL1,
		ITEM_ID_DB1_CRYSTAL6,
		ITEM_ID_DB1_CRYSTAL12,
		ITEM_ID_DB1_CRYSTAL30,
		ITEM_ID_DB1_CRYSTAL60,
		ITEM_ID_DB1_CRYSTAL85,
		ITEM_ID_DB2_CRYSTAL1,
		ITEM_ID_DB2_CRYSTAL6,
		ITEM_ID_DB2_CRYSTAL12,
		ITEM_ID_DB2_CRYSTAL30,
		ITEM_ID_DB2_CRYSTAL60,
		ITEM_ID_DB2_CRYSTAL85,
		
		ITEM_ID_8_CRYSTAL1,
		ITEM_ID_8_CRYSTAL6,
		ITEM_ID_8_CRYSTAL12,
		ITEM_ID_8_CRYSTAL30,
		ITEM_ID_8_CRYSTAL60,
		ITEM_ID_8_CRYSTAL85,
		ITEM_ID_D_8_CRYSTAL6,
		ITEM_ID_D_8_CRYSTAL12,
		ITEM_ID_D_8_CRYSTAL30,
		ITEM_ID_D_8_CRYSTAL60,
		ITEM_ID_D_8_CRYSTAL85,
		ITEM_ID_PGACHA_5000,
		ITEM_ID_PGACHA_LH_5000,
		ITEM_ID_PGACHA_20_4900,
		ITEM_ID_PGACHA_21_4900,
		
		ITEM_ID_ONCE22_1_4900,
		ITEM_ID_ONCE22_2_4900,
		
		ITEM_ID_CTCT_85,
		ITEM_ID_C6CP_85,
		ITEM_ID_CPTG19_85,
		
		ITEM_ID_T_10_CRYSTAL1,
		ITEM_ID_T_10_CRYSTAL6,
		ITEM_ID_T_10_CRYSTAL12,
		ITEM_ID_T_10_CRYSTAL30,
		ITEM_ID_T_10_CRYSTAL60,
		ITEM_ID_T_10_CRYSTAL85,
		
		ITEM_ID_10_CRYSTAL12,
		ITEM_ID_10_CRYSTAL33,
		ITEM_ID_10_CRYSTAL57,
		ITEM_ID_10_CRYSTAL85,
		ITEM_ID_10_CRYSTAL162,
		
		ITEM_ID_C7CP_1_85,
		ITEM_ID_C7CP_2_85,
		
		ITEM_ID_GA20_1_85,
		ITEM_ID_GA20_2_85,
		
		ITEM_ID_C8CP_1_85,
		ITEM_ID_C8CP_2_85,
		
		ITEM_ID_FNCP_85,
		ITEM_ID_MNGTC2_12,
		
		ITEM_ID_C9CP_1_85,
		ITEM_ID_C9CP_2_85,
		ITEM_ID_C9CP_3_85,
		
		ITEM_ID_GA22_1_85,
		ITEM_ID_GA22_2_85,
		
		ITEM_ID_MNGTC2_13,
		ITEM_ID_10_202210_C13,
		ITEM_ID_10_202210_C33,
		ITEM_ID_10_202210_C59,
		ITEM_ID_10_202210_C85,
		ITEM_ID_10_202210_C162,
		
		ITEM_ID_GA22_11_85,
		ITEM_ID_GA22_12_85,
		
		ITEM_ID_ONCE23_1_4900,
		ITEM_ID_ONCE23_2_4900,
		ITEM_ID_ONCE23_3_4900,
		ITEM_ID_ONCE23_4_4900,
		ITEM_ID_ONCE23_5_4900,
		ITEM_ID_ONCE23_6_4900,
		
		ITEM_ID_DECK_1_19800,
		ITEM_ID_DECK_2_19800,
		ITEM_ID_DECK_3_19800,
		ITEM_ID_DECK_4_19800,
		ITEM_ID_DECK_5_19800,
		ITEM_ID_DECK_6_19800,
		
		ITEM_ID_DECK_7_3900,
		ITEM_ID_DECK_8_3900,
		ITEM_ID_DECK_9_3900,
		ITEM_ID_DECK_10_3900,
		ITEM_ID_DECK_11_3900,
		ITEM_ID_DECK_12_3900,
		
		ITEM_ID_DECK_13_3900,
		ITEM_ID_DECK_14_3900,
		ITEM_ID_DECK_15_3900,
		ITEM_ID_DECK_16_3900,
		
		ITEM_ID_C10CP_1_85,
		ITEM_ID_C10CP_2_85,
		ITEM_ID_C10CP_3_85,
		
		ITEM_ID_GA23_1_85,
		ITEM_ID_GA23_2_85,
		ITEM_ID_GA23_3_85,
		
		ITEM_ID_ONCE24_1_9800,
		ITEM_ID_ONCE24_2_6900,
		ITEM_ID_ONCE24_3_4900,
		ITEM_ID_ONCE24_4_2900,
	};

	/**
	 * Empty, so a loop over it runs zero times and any indexed read throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final static String[] promoItemId = {
		
	};
	
	/**
	 * Holds only the three P-Crystal ids. They are kept apart from itemCodeId and have no entry in
	 * itemNameId.
	 */
	public final static String[] pointItemId = {
		ITEM_ID_PCRYSTAL20,
		ITEM_ID_PCRYSTAL42,
		ITEM_ID_PCRYSTAL90,
	};
	
	
	/**
	 * Scans itemCodeId from index 0 and returns the string for the first match, resolved through
	 * activty's resources; it returns "" when nothing matches. For example, "crystal85" first
	 * matches index 5, jp.valdefen.quizwiz.crystal85, and yields R.string.item_name_crystal85,
	 * even though d_crystal85 at index 10 and later ids also contain it.
	 */
	public static String getProductNameById(String productId,Activity activty){
		for(int i = 0; i < itemCodeId.length; i++){
			// Matching is by substring, not equality. The first entry whose id contains productId
			// wins, and its index picks the name. For example, the full id
			// "jp.valdefen.quizwiz.crystal1" stops at index 0 before reaching "crystal12", so
			// reordering itemCodeId can change which name comes back. A null productId throws
			// NullPointerException here.
			if(itemCodeId[i].contains(productId)){
				// Logs, with a null tag, whether activty is null, together with the query, just
				// before activty is dereferenced.
				Log.d(null,  (activty == null) + "  " + productId);
				// activty must be non-null here. It is touched only after a match, so a miss
				// returns "" even when activty is null. The text comes from the app's resources at
				// runtime, so it follows whichever localized values the device selects.
				return activty.getResources().getString(itemNameId[i]);
			}
		}
		// Reached for ids with no containing entry, such as ITEM_ID_ADS_REMOVER or the P-Crystal
		// ids. Callers get an empty string, not null.
		return "";
	}
	
	/**
	 * Its body is the matching JNI function in the library loaded by the static block. If that
	 * library lacks the function, the call throws UnsatisfiedLinkError. The returned String comes
	 * straight from native code and is not stored in this class.
	 */
	public static native String getAppLicenseKey();
}
