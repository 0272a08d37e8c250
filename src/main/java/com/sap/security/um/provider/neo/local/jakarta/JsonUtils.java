package com.sap.security.um.provider.neo.local.jakarta;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.security.InvalidParameterException;

/**
 * Class for some helper methods.
 * 
 *
 */
public class JsonUtils {
	
	
	private static JsonUtils instance;
	
	/**
	 * Gets the instance.
	 *
	 * @return the single instance of JsonUtils
	 */
	public static JsonUtils getInstance() {
		if (instance == null) {
			instance = new JsonUtils();
		}
		return instance;
	}
			
	/**
	 * Converts a String to JSON Object.
	 *
	 * @param jsonText to convert
	 * @return the parsed JSON Object, or an empty one if the text is blank
	 * @throws JsonSyntaxException if the parsed JSON Text is JsonNull
	 * @throws InvalidParameterException if the JSON Text is null
	 */
	public JsonObject parseJSONText(String jsonText) throws JsonSyntaxException,InvalidParameterException {
		
		if (jsonText == null) {
			// The helper always throws, so null never reaches the blank check below.
			throwInvalidParameterException("JSON Text is null or empty."); 			
		}
		
		// Empty or whitespace-only text gives an empty object with no Groups node.
		if (jsonText.trim().equals("")) {
			return new JsonObject();
		}		
		
		JsonParser parser = new JsonParser();		
		JsonElement parsedElement = parser.parse(jsonText);				
		// Text such as the literal null parses to JsonNull and is reported as malformed.
		if (parsedElement instanceof JsonNull) {
			throw new JsonSyntaxException("Parsed JSON Text is malformed.");
		}		
		
		
		// The top-level value must be a JSON object. An array or a primitive makes this cast throw
		// ClassCastException.
		return (JsonObject) parsedElement;
	}	
	
	/**
	 * Helper method for throwing {@link InvalidParameterException}.
	 *
	 * @param text String that will be displayed as the error messages
	 */
	private void throwInvalidParameterException(String text) {
		throw new InvalidParameterException(text);
	}
	
			
}
