/*
 * Holds an API error as a code, a message and optional extra JSON, filled either from an error
 * object in a response or by the two preset factory methods.
 */
package net.draveza.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiError
{
	private int code;
	private String message;
	private JSONObject additionalData;
	
	private final static String NULL_ERROR_MESSAGE = "API response is null.";
	private final static String NO_RESULT_ERROR_MESSAGE = "API response has no result data to process.";
	
	public final static int NULL_ERROR_CODE = -1;
	public final static int NO_RESULT_ERROR_CODE = -2;
	
	public ApiError() { }
	
	public ApiError(JSONObject errorApiObject)
	{
		create(errorApiObject);
	}
	
	public void create(JSONObject errorApiObject)
	{
		// Each field is read in its own try, so a bad code still lets the message load. Missing
		// keys leave code at 0 and message null, and additionalData is set only through its
		// setter.
		if(errorApiObject != null)
		{
			try
			{
				if(!(errorApiObject.isNull("code")))
					setCode(errorApiObject.getInt("code"));
			}
			catch(JSONException e) { }
			
			try
			{
				if(!(errorApiObject.isNull("message")))
					setMessage(errorApiObject.getString("message"));
					
			}
			catch(JSONException e) { }
		}
	}
	
	/**
	 * Returns this, so new ApiError().createNullError() yields code -1 with the null-response
	 * message in one expression.
	 */
	public ApiError createNullError()
	{
		setCode(NULL_ERROR_CODE);
		setMessage(NULL_ERROR_MESSAGE);
		return this;
	}
	
	public ApiError createNoResultError()
	{
		setCode(NO_RESULT_ERROR_CODE);
		setMessage(NO_RESULT_ERROR_MESSAGE);
		return this;
	}
	
	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	public JSONObject getAdditionalData()
	{
		return additionalData;
	}
	
	public void setAdditionalData(JSONObject additionalData)
	{
		this.additionalData = additionalData;
	}
}
