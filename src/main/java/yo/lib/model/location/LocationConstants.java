/*
 * Collects fixed location ids as numeric strings, plus lookup tables derived from them: a weekend
 * array and set, a traffic array, a lazily built radar set, a map from id to a two-letter code,
 * and a built-in Oxford LocationInfo. Static fields and blocks initialize in textual order, so the
 * weekend set and the country-code map exist before the last static block parses OXFORD_INFO. The
 * radar set is the only table built on demand, and isForecaRadarCountry extends it with two ids
 * outside Europe.
 */
package yo.lib.model.location;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

import app.json.JsonUtil;

public class LocationConstants {
	/**
	 * The leading # keeps these markers apart from the numeric ids below, so they never equal a
	 * location id declared here.
	 */
	public static final String ALL_CONTINENTS = "#allContinents";
	public static final String ALL_REGIONS = "#allRegions";
	public static final String ID_DEFAULT = "2640729"; // Oxford

	/**
	 * Not numeric, so it cannot equal any of the numeric ids declared in this class.
	 */
	public static final String ID_AUTO = "auto";
	public static final String ID_MOSCOW = "524901";
	public static final String ID_SPB = "498817";
	/**
	 * Same value as ID_SPB, so the two names are interchangeable in equals checks and map lookups.
	 */
	public static final String ID_PETERSBURG = "498817";
	public static final String ID_NEW_YORK = "5128581";
	public static final String ID_LA = "5368361";
	public static final String ID_NETHERLANDS = "2750405";
	public static final String ID_CZECHIA = "3077311";
	public static final String ID_SLOVAK = "3057568";
	/**
	 * Same string as ID_DEFAULT, so a default location compares equal to Oxford.
	 */
	public static final String ID_OXFORD = "2640729";
	/**
	 * Private ids such as this one are used only inside this class, as keys of
	 * geonameIdToCountryCode.
	 */
	private static final String ID_AZERBAIDJAN = "587116";

	public static final String ID_SPAIN = "2510769";
	public static final String ID_ITALY = "3175395";
	public static final String ID_FRANCE = "3017382";
	public static final String ID_GN_GRECE = "390903";
	public static final String ID_EGYPT = "357994";
	public static final String ID_TURKEY = "298795";
	public static final String ID_POLAND = "798544";
	public static final String ID_GERMANY = "2921044";
	public static final String ID_SYDNEY = "2147714";
	public static final String ID_AUSTRALIA = "2077456";
	public static final String ID_INDIA = "1269750";
	public static final String ID_SLOVENIA = "3190538";
	public static final String ID_THAILAND = "1605651";
	public static final String ID_PORTUGAL = "2264397";
	public static final String ID_LITHUANIA = "597427";
	public static final String ID_ESTONIA = "453733";
	public static final String ID_LATVIA = "458258";
	public static final String ID_MACEDONIA = "718075";
	public static final String ID_KOSOVO = "831053";
	public static final String ID_IRELAND = "2963597";
	public static final String ID_ISRAEL = "294640";
	public static final String ID_HUNGARY = "719819";
	public static final String ID_KIEV = "703448";
	public static final String ID_GN_UKRAINE = "690791";
	public static final String ID_FINLAND = "660013";
	public static final String ID_UAE = "290557";
	public static final String ID_SAUDI_ARABIA = "102358";
	public static final String ID_GN_RUSSIA = "2017370";
	public static final String ID_MONACO = "2993457";
	public static final String ID_LUXEMBOURG = "2960313";
	public static final String ID_AFGHANISTAN = "1149361";
	public static final String ID_BERLIN = "2950159";
	public static final String ID_PARIS = "2988507";
	public static final String ID_GIBRALTAR = "2411586";
	public static final String ID_QATAR = "289688";
	public static final String ID_CYPRUS = "146669";
	public static final String ID_MALTA = "2562770";
	public static final String ID_BULGARIA = "732800";
	public static final String ID_ROMANIA = "798549";
	public static final String ID_HONG_KONG = "1819730";
	public static final String ID_ALAND_ISLANDS = "661882";
	public static final String ID_ALBANIA = "783754";
	public static final String ID_ANDORRA = "3041565";
	public static final String ID_ALGERIA = "2589581";
	public static final String ID_AUSTRIA = "2782113";
	public static final String ID_BAILWICK = "3042142";
	public static final String ID_BELGIUM = "2802361";
	public static final String ID_BOSNIA = "3277605";
	public static final String ID_CROATIA = "3202326";
	public static final String ID_DENMARK = "2623032";
	public static final String ID_FAROE_ISLANDS = "2622320";
	public static final String ID_GN_KAZAKHSTAN = "1522867";
	public static final String ID_ICELAND = "2629691";
	public static final String ID_JAPAN = "1861060";
	public static final String ID_LIECHTENSTEIN = "3042058";
	public static final String ID_MONTENEGRO = "3194884";
	public static final String ID_NORWAY = "3144096";
	public static final String ID_OSLO = "3143244";
	public static final String ID_SWITZERLAND = "2658434";
	public static final String ID_SWEDEN = "2661886";
	public static final String ID_SVALBARD = "607072";
	public static final String ID_SERBIA = "6290252";
	public static final String ID_SOUTH_AFRICA = "953987";
	public static final String ID_VATICAN = "3164670";
	public static final String ID_MALASIA = "1733045";
	private static final String ID_GEORGIA = "614540";
	private static final String ID_ARGENTINA = "3865483";
	private static final String ID_BRAZIL = "3469034";
	private static final String ID_MEXICO = "3996063";
	private static final String ID_NEW_ZEALAND = "2186224";
	private static final String ID_SOUTH_KOREA = "1835841";
	private static final String ID_CHILE = "3895114";
	private static final String ID_PERU = "3932488";
	private static final String ID_CHINA = "1814991";
	private static final String ID_MONGOLIA = "2029969";
	public static final String ID_GN_BELARUS = "630336";
	private static final String ID_KYRGYZSTAN = "1527747";
	private static final String ID_LEBANON = "272103";
	private static final String ID_MAROCCO = "2542007";
	public static final String ID_MOLDOVA = "617790";
	private static final String ID_SRI_LANKA = "1227603";
	private static final String ID_TAJIKISTAN = "1220409";
	private static final String ID_TURKMENISTAN = "1218197";
	private static final String ID_CUBA = "3562981";
	private static final String ID_TUNISIA = "2464470";
	public static final String ID_SAN_MARINO = "3168068";
	public static final String ID_UZBEKISTAN = "1512440";
	private static final String ID_IRAQ = "99237";
	private static final String ID_IRAN = "130758";

	public static final String ID_GN_US = "6252001";
	public static final String ID_GN_CANADA = "6251999";
	public static final String ID_ENGLAND = "6269131";
	public static final String ID_STATE_CALIFORNIA = "5332921";
	public static final String ID_STATE_NEW_YORK = "5128638";
	/**
	 * This id and the four after it each appear in both the country-code map, all as gb, and the
	 * European radar set, so any of the five matches either lookup.
	 */
	public static final String ID_UK = "2635167";
	public static final String ID_NORTHERN_IRELAND = "2641364";
	public static final String ID_WALES = "2634895";
	public static final String ID_SCOTLAND = "2638360";

	/**
	 * Eight ids in no required order; the set below holds the same ids for constant-time
	 * membership tests.
	 */
	public static final String[] FRI_SAT_WEEKEND_COUNTRIES = {ID_ALGERIA, ID_AFGHANISTAN, ID_EGYPT,
			ID_ISRAEL, ID_QATAR, ID_UAE, ID_SAUDI_ARABIA, ID_MALASIA};

	/**
	 * Built from the array once during class initialization, which runs after the array field
	 * because static fields initialize in textual order; contains(null) simply returns false.
	 */
	public static HashSet<String> FRI_SAT_WEEKEND_COUNTRIES_SET = new HashSet<String>(Arrays.asList(FRI_SAT_WEEKEND_COUNTRIES));

	/**
	 * Same server record as the one seeded in LocationInfoCollection's constructor, but without
	 * the outer landscape wrapper; the static block at the end of the class parses it into
	 * OXFORD_INFO.
	 */
	private static final String OXFORD_INFO_STRING = "        {\n" +
					"                \"id\": \"gn:2640729\",\n" +
					"                \"name\": \"Oxford\",\n" +
					"                \"path\": \"2635167/6269131/2640729\",\n" +
					"                \"latitude\": \"51.75\",\n" +
					"                \"longitude\": \"-1.26\",\n" +
					"                \"e_time_zone\": \"01:00\",\n" +
					"                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n" +
					"                \"icao\": \"EGTK\",\n" +
					"                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n" +
					"            }\n" +
					"        }";
	public static LocationInfo SPB_INFO;
	/**
	 * Stays null until the first isForecaEuropeanRadarCountry call builds it.
	 */
	private static HashSet ourEuropeanForecaRadarCountries = null;

	/**
	 * Maps an id to a two-letter code as written in the static block; an id with no entry, such as
	 * ID_BELGIUM or ID_GN_US, gets null from get. Several keys may share a code: the UK and its
	 * four parts all map to gb.
	 */
	public static final HashMap<String, String> geonameIdToCountryCode;
	static {
		// Entries are grouped by the first letter of the code, as the letter comments mark, not by
		// country name; keys are unique, so no put overwrites an earlier one.
		geonameIdToCountryCode = new HashMap<String, String>();
//a
		geonameIdToCountryCode.put(ID_AUSTRALIA, "au");
		geonameIdToCountryCode.put(ID_UAE, "ae");
		geonameIdToCountryCode.put(ID_ARGENTINA, "ar");
		geonameIdToCountryCode.put(ID_AUSTRIA, "at");
		geonameIdToCountryCode.put(ID_AZERBAIDJAN, "az");
//b
		geonameIdToCountryCode.put(ID_GN_BELARUS, "be");
		geonameIdToCountryCode.put(ID_BULGARIA, "bg");
		geonameIdToCountryCode.put(ID_BRAZIL, "br");
//c
		geonameIdToCountryCode.put(ID_GN_CANADA, "ca");
		geonameIdToCountryCode.put(ID_SWITZERLAND, "ch");
		geonameIdToCountryCode.put(ID_CHILE, "cl");
		geonameIdToCountryCode.put(ID_CHINA, "cn");
		geonameIdToCountryCode.put(ID_CZECHIA, "cs");
		geonameIdToCountryCode.put(ID_CUBA, "cu");
//d
		geonameIdToCountryCode.put(ID_GERMANY, "de");
		geonameIdToCountryCode.put(ID_DENMARK, "dk");
//e
		geonameIdToCountryCode.put(ID_EGYPT, "eg");
		geonameIdToCountryCode.put(ID_GN_GRECE, "el");
		geonameIdToCountryCode.put(ID_SPAIN, "es");
		geonameIdToCountryCode.put(ID_ESTONIA, "et");
//f
		geonameIdToCountryCode.put(ID_FINLAND, "fi");
		geonameIdToCountryCode.put(ID_FRANCE, "fr");
//g
		geonameIdToCountryCode.put(ID_UK, "gb");
		geonameIdToCountryCode.put(ID_ENGLAND, "gb");
		geonameIdToCountryCode.put(ID_SCOTLAND, "gb");
		geonameIdToCountryCode.put(ID_WALES, "gb");
		geonameIdToCountryCode.put(ID_NORTHERN_IRELAND, "gb");
		//h
		geonameIdToCountryCode.put(ID_CROATIA, "hr");
		geonameIdToCountryCode.put(ID_HUNGARY, "hu");
//i
		geonameIdToCountryCode.put(ID_IRELAND, "ie");
		geonameIdToCountryCode.put(ID_ISRAEL, "il");
		geonameIdToCountryCode.put(ID_INDIA, "in");
		geonameIdToCountryCode.put(ID_IRAQ, "iq");
		geonameIdToCountryCode.put(ID_IRAN, "ir");
		geonameIdToCountryCode.put(ID_ICELAND, "is");
		geonameIdToCountryCode.put(ID_ITALY, "it");
		//j
		geonameIdToCountryCode.put(ID_JAPAN, "ja");
		//k
		geonameIdToCountryCode.put(ID_GEORGIA, "ka");
		geonameIdToCountryCode.put(ID_KYRGYZSTAN, "kg");
		geonameIdToCountryCode.put(ID_GN_KAZAKHSTAN, "kk");
		geonameIdToCountryCode.put(ID_SOUTH_KOREA, "ko");
		//l
		geonameIdToCountryCode.put(ID_LEBANON, "lb");
		geonameIdToCountryCode.put(ID_LIECHTENSTEIN, "li");
		geonameIdToCountryCode.put(ID_SRI_LANKA, "lk");
		geonameIdToCountryCode.put(ID_LITHUANIA, "lt");
		geonameIdToCountryCode.put(ID_LUXEMBOURG, "lu");
		geonameIdToCountryCode.put(ID_LATVIA, "lv");
		//m
		geonameIdToCountryCode.put(ID_MAROCCO, "ma");
		geonameIdToCountryCode.put(ID_MONACO, "mc");
		geonameIdToCountryCode.put(ID_MONTENEGRO, "me");
		geonameIdToCountryCode.put(ID_MACEDONIA, "mk");
		geonameIdToCountryCode.put(ID_MONGOLIA, "mn");
		geonameIdToCountryCode.put(ID_MOLDOVA, "mo");
		geonameIdToCountryCode.put(ID_MEXICO, "mx");
		geonameIdToCountryCode.put(ID_MALASIA, "my");
		//n
		geonameIdToCountryCode.put(ID_NETHERLANDS, "nl");
		geonameIdToCountryCode.put(ID_NORWAY, "no");
		geonameIdToCountryCode.put(ID_NEW_ZEALAND, "nz");
		//p
		geonameIdToCountryCode.put(ID_PERU, "pe");
		geonameIdToCountryCode.put(ID_POLAND, "pl");
		geonameIdToCountryCode.put(ID_PORTUGAL, "pt");
		//q
		geonameIdToCountryCode.put(ID_QATAR, "qa");
		//r
		geonameIdToCountryCode.put(ID_ROMANIA, "ro");
		geonameIdToCountryCode.put(ID_GN_RUSSIA, "ru");
		//s
		geonameIdToCountryCode.put(ID_SLOVAK, "sk");
		geonameIdToCountryCode.put(ID_SLOVENIA, "sl");
		geonameIdToCountryCode.put(ID_SERBIA, "sp");
		geonameIdToCountryCode.put(ID_SWEDEN, "sv");
		//t
		geonameIdToCountryCode.put(ID_TAJIKISTAN, "tg");
		geonameIdToCountryCode.put(ID_THAILAND, "th");
		geonameIdToCountryCode.put(ID_TURKMENISTAN, "tk");
		geonameIdToCountryCode.put(ID_TUNISIA, "tn");
		geonameIdToCountryCode.put(ID_TURKEY, "tr");
		//u
		geonameIdToCountryCode.put(ID_UZBEKISTAN, "uz");
		geonameIdToCountryCode.put(ID_GN_UKRAINE, "uk");
	}

	/**
	 * Plain array of eight ids with no matching set, so a membership test has to scan it.
	 */
	public static final String[] LEFT_HAND_TRAFFIC_COUNTRIES = {ID_UK, ID_INDIA, ID_JAPAN, ID_AUSTRALIA,
			ID_SOUTH_AFRICA, ID_THAILAND, ID_HONG_KONG, ID_IRELAND};



	/**
	 * Returns true when countryId is one of the 19 listed ids; the first call fills the set, later
	 * calls only run contains, and a null id gives false.
	 */
	public static boolean isForecaEuropeanRadarCountry(String countryId) {
		// The null check is the only guard: the set is created once and then reused, never
		// rebuilt.
		if (ourEuropeanForecaRadarCountries == null) ourEuropeanForecaRadarCountries = new HashSet<String>(
						Arrays.asList(new String[]{ID_UK, ID_WALES, ID_SCOTLAND, ID_NORTHERN_IRELAND, ID_ENGLAND, ID_IRELAND, ID_GERMANY, ID_FRANCE,
								ID_NETHERLANDS, ID_BELGIUM, ID_LUXEMBOURG, ID_SPAIN, ID_SWITZERLAND, ID_SLOVENIA, ID_FINLAND, ID_SWEDEN, ID_NORWAY,
								ID_DENMARK, ID_ESTONIA})
		);
		return ourEuropeanForecaRadarCountries.contains(countryId);
	}

	/**
	 * Adds Japan and Australia to the European set; for example ID_JAPAN fails the set lookup and
	 * then matches the first equals, while null fails all three tests because equals(null) returns
	 * false.
	 */
	public static boolean isForecaRadarCountry(String countryId) {
		return isForecaEuropeanRadarCountry(countryId) || ID_JAPAN.equals(countryId) || ID_AUSTRALIA.equals(countryId);
	}

	/**
	 * Assigned only by the static block that follows, so it is null for any code that reads it
	 * during earlier static initialization of this class.
	 */
	public static LocationInfo OXFORD_INFO;

	static {
		// Parses the inline Oxford JSON, fills a ServerLocationInfo from it, then wraps that
		// server record in a LocationInfo.
		JSONObject json = JsonUtil.parseObject(OXFORD_INFO_STRING);
		ServerLocationInfo in = new ServerLocationInfo();
		in.readJson(json);
		LocationConstants.OXFORD_INFO = new LocationInfo(in);
	}

}
