package com.esri.a4i.soe.api;

import java.util.Locale;

/**
 * This class supports simple conversion between Locale and ISO language codes.
 * <p>
 * The implementation is thread-safe.
 * </p>
 */
public final class LocaleUtil {

    // entries of 5 chars each: 2-letter ISO 639-1 code followed by the 3-letter ISO 639-2 code
    private static final String isoLanguageTable = "aaaarababkaeaveafafrakakaamamhanargararaasasmavavaayaymazazebabakbebelbgbulbhbihbibisbmbambnbenbobodbrbrebsboscacatcechechchacocoscrcrecsczecuchucvchvcycymdadandegerdvdivdzdzoeeeweelgreenengeoepoesspaetesteueusfafasfffulfifinfjfijfofaofrfrefyfrygaglegdglaglglggngrngugujgvglvhahauhehebhihinhohmohrhrvhthathuhunhyhyehzheriainaidindieileigiboiiiiiikipkinindioidoisiceititaiuikuiwhebjajpnjiyidjvjavkakatkgkonkikikkjkuakkkazklkalkmkhmknkankokorkrkaukskaskukurkvkomkwcorkykirlalatlbltzlgluglilimlnlinlolaoltlitlulublvlavmgmlgmhmahmimrimkmkdmlmalmnmonmomolmrmarmsmsamtmltmymyananaunbnobndndenenepngndonldutnnnnononornrnblnvnavnynyaocociojojiomormororiososspapanpipliplpolpspusptporququermrohrnrunrorumrurusrwkinsasanscsrdsdsndsesmesgsagsisinsksloslslvsmsmosnsnasosomsqsqisrsrpsssswstsotsusunsvsweswswatatamteteltgtgkththatitirtktuktltgltntsntotontrturtstsotttattwtwitytahuguigukukrururduzuzbvevenvivievovolwawlnwowolxhxhoyiyidyoyorzazhazhzhozuzul";

    private LocaleUtil(){
        // only static methods, no instances
    }

    /**
     * Returns the Locale for the ISO language code. If the code cannot be
     * identified, this method returns {@code null}.
     *
     * @param code the ISO language code, which may be a 2-letter 639-1
     *             code or a 3-letter 639-2 code
     *
     * @return the Locale for the ISO language code or {@code null} if the
     *         2-letter 639-1 code could not be found
     */
    public static Locale getLocaleForISOCode( String code ){
        // Null is rejected here, while unknown or malformed codes return null below.
        if( code == null ){
            throw new IllegalArgumentException( "code' must not be null!" );
        }
        // Normalises a 3-letter code to its 2-letter form first, so the Locale is always built
        // from the 2-letter code.
        String isocode = getISOCode( code );
        if( isocode == null ){
            return null;
        }
        return new Locale( isocode );
    }

    /**
     * Test if the argument is an ISO language code.
     *
     * @param code the code that should be an ISO language code
     *
     * @return {@code true} if the code is an ISO language code, {@code false} otherwise.
     */
    public static boolean isISOCode( String code ){
        // A null argument fails inside getBaseISOTableIndex on toLowerCase rather than returning
        // false.
        return getBaseISOTableIndex( code ) > -1;
    }

    /**
     * Returns the 639-1 ISO language code for the ISO language code given
     * as an argument. Returns {@code null} if the code is not known or if
     * it is defective.
     *
     * @param code the ISO language code, which may be a 2-letter 639-1
     *             code or a 3-letter 639-2 code.
     *
     * @return the 639-1 ISO language code for the ISO language code passed as
     *         an argument or {@code null} if no code could be found.
     */
    public static final String getISOCode( String code ){
        // The index points at the start of a 5-char entry, so the 2-letter code is the first two
        // chars of that entry.
        int index = getBaseISOTableIndex( code );
        return (index > -1)
                ? isoLanguageTable.substring( index, index + 2 )
                : null;
    }

    /**
     * Returns the 3-letter 639-2 ISO language code for the ISO language code given
     * as an argument. Returns {@code null} if the code is not known or if
     * it is defective.
     *
     * @param code the ISO language code, which may be a 2-letter 639-1
     *             code or a 3-letter 639-2 code.
     *
     * @return the 3-letter 639-2 ISO language code for the ISO language code passed as
     *         an argument or {@code null} if no code could be found.
     */
    public static final String getISO3Code( String code ){
        // Chars 2 to 4 of the entry hold the 3-letter code.
        int index = getBaseISOTableIndex( code );
        return (index > -1)
                ? isoLanguageTable.substring( index + 2, index + 5 )
                : null;
    }

    /**
     * Returns the ISO3 language code for the given {@code locale}.
     *
     * @param locale the locale to get the 3-letter ISO 639-2 language code for
     *
     * @return the 3-letter ISO 639-2 language code for the given {@code locale}
     */
    public static final String getISO3Code( Locale locale ){
        // A language of any length other than 2 or 3 chars gives null; a null locale throws
        // NullPointerException.
        return getISO3Code( locale.getLanguage() );
    }

    /**
     * Scans the 5-char entries in order and returns the start offset of the first entry whose
     * 2-letter part (for a 2-letter input) or 3-letter part (for a 3-letter input) matches, or -1.
     * Only entry-aligned positions can match, because each char is compared with c[i % 5].
     */
    private static final int getBaseISOTableIndex( String isoCode ){
        // Matching is case-insensitive, e.g. "EN" and "en" give the same result.
        String code = isoCode.toLowerCase();
        int codeLength = code.length();
        // Unused slots stay '\0' and never equal a table char, so only the slots for the input's
        // length can set bits.
        char[] c = new char[5];
        final int testMask;
        switch( codeLength ){
            case 2:
                c[0] = code.charAt( 0 );
                c[1] = code.charAt( 1 );
                // Bits 0 and 1 stand for entry positions 0 and 1: 1 + 2 = 0x03.
                testMask = 0x03;
                break;
            case 3:
                c[2] = code.charAt( 0 );
                c[3] = code.charAt( 1 );
                c[4] = code.charAt( 2 );
                // Bits 2, 3 and 4 stand for entry positions 2 to 4: 4 + 8 + 16 = 0x1C.
                testMask = 0x1C;
                break;
            default:
                return -1;
        }
        int stop = 0;
        // Returned offsets are used with isoLanguageTable, so this string and that field must stay
        // identical.
        String table = "aaaarababkaeaveafafrakakaamamhanargararaasasmavavaayaymazazebabakbebelbgbulbhbihbibisbmbambnbenbobodbrbrebsboscacatcechechchacocoscrcrecsczecuchucvchvcycymdadandegerdvdivdzdzoeeeweelgreenengeoepoesspaetesteueusfafasfffulfifinfjfijfofaofrfrefyfrygaglegdglaglglggngrngugujgvglvhahauhehebhihinhohmohrhrvhthathuhunhyhyehzheriainaidindieileigiboiiiiiikipkinindioidoisiceititaiuikuiwhebjajpnjiyidjvjavkakatkgkonkikikkjkuakkkazklkalkmkhmknkankokorkrkaukskaskukurkvkomkwcorkykirlalatlbltzlgluglilimlnlinlolaoltlitlulublvlavmgmlgmhmahmimrimkmkdmlmalmnmonmomolmrmarmsmsamtmltmymyananaunbnobndndenenepngndonldutnnnnononornrnblnvnavnynyaocociojojiomormororiososspapanpipliplpolpspusptporququermrohrnrunrorumrurusrwkinsasanscsrdsdsndsesmesgsagsisinsksloslslvsmsmosnsnasosomsqsqisrsrpsssswstsotsusunsvsweswswatatamteteltgtgkththatitirtktuktltgltntsntotontrturtstsotttattwtwitytahuguigukukrururduzuzbvevenvivievovolwawlnwowolxhxhoyiyidyoyorzazhazhzhozuzul";
        int i = 0;
        while( i < table.length() ){
            int k = i % 5;
            char cur = table.charAt( i );
            stop &= (k == 0) ? 0 : testMask;   // clear all matches at the start of each 5-char entry
            stop |= (c[k] == cur) ? (1 << k) : 0;
            // For a 3-letter input this can only hold at k == 4, once all three bits are set
            // within one entry.
            if( stop == testMask ){
                return i - k;
            }
            i++;
        }
        return -1;
    }
}
