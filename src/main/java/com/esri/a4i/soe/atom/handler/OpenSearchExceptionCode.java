package com.esri.a4i.soe.atom.handler;

/**
 * Each constant pairs the code string reported to clients with a localisation key.
 */
public enum OpenSearchExceptionCode
{

   /** invalid request.*/
   INVALID_REQUEST("InvalidRequest", "error.openSearch.invalidrequest"),

   
   /** missing parameter value.*/
   MISSING_PARAMETER_VALUE("MissingParameterValue", "error.openSearch.missingparametervalue"),

   
   /** no data found in search area error code.*/
   NO_MATCH_FOUND("NoMatch", "error.openSearch.nomatchfound"),
   
   /** invalid parameter value.*/
   INVALID_PARAMETER_VALUE("InvalidParameterValue", "error.openSearch.invalidparametervalue"),

   /** operation not supported.*/
   OPERATION_NOT_SUPPORTED("OperationNotSupported", "error.openSearch.operationnotsupported"),

   /** version negotiaion failed.*/
   VERSION_NEGOTIATION_FAILED("VersionNegotiationFailed", "error.openSearch.versionnegotiationfailed"),

   /** no applicable code error code.*/
   NO_APPLICABLE_CODE("NoApplicableCode", "error.openSearch.noapplicatblecode"),

   /** resource not found code.*/
   RESOURCE_NOT_FOUND("ResourceNotFound", "error.openSearch.resourcenotfound");

   
   private String m_code;

   private String m_i18nParameter; 
   /**
    * Constructor.
    * @param code the wrapped opensSearch exception code.
    * @param i18nParameter the localisation key.
    */
   private OpenSearchExceptionCode(String code, String i18nParameter) 
   {
     m_code = code;
     m_i18nParameter = i18nParameter;
   }
   
   /**
    * Return the openSearch exception code.
    * @return String - the code.
    */
   public String getCode()
   {
     return m_code;
   }

   /**
    * Simple string representation.
    * @return String - the string representation.
    */
   @Override
  public String toString()
   {
     // This returns the code, not the constant name. For example NO_MATCH_FOUND gives "NoMatch",
     // so valueOf(toString()) fails, and valueForString must be used instead.
     return getCode();
   }

   /**
    * Returns the localisation parameter.
    * @return String - the localisaton string.
    */
   public String getL10nMsgKey()
   {
     return m_i18nParameter;
   }

   /**
    * Get localised exception message for given openSearch exception code.
    * 
    * @param owsExceptionCode
    *          String - the openSearch exception code in string representation.
    * @return String - the exception message.
    */
   public static String getLocalizedMessage(String owsExceptionCode)
   {
      // valueOf expects the constant name (e.g. "NO_MATCH_FOUND"), not the code ("NoMatch"), and
      // throws IllegalArgumentException for unknown names. The result is the localisation key, not
      // a resolved text.
      OpenSearchExceptionCode code = OpenSearchExceptionCode.valueOf(owsExceptionCode);
      return code.getL10nMsgKey();
   }

   /**
    * Returns the enum value whose code equals the given string.
    * @param code String - the openSearch exception code.
    * @return OpenSearchExceptionCode - the matching value or null.
    */
   public static OpenSearchExceptionCode valueForString(String code)
   {
      // The match is exact and case-sensitive against the code strings. Unknown or null input
      // gives null.
      for (OpenSearchExceptionCode ocode : values())
      {
         if (ocode.getCode().equals(code))
         {
            return ocode;
         }
      }
      return null;
   }

}
