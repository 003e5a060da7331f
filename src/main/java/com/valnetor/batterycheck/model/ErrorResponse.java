package com.valnetor.batterycheck.model;

/**
 * Filled by parseErrorResponse from the error object's "code" and "Message" (or "message") keys.
 */
public class ErrorResponse {

	int code;
    String message;

    
    public void setCode(int code)
    {
        this.code = code;
    }
    
    public void setMessage(String message)
    {
        this.message = message;
    }
    
    
    public int getCode()
    {
        return code;
    }
    
    public String getMessage()
    {
        return message;
    }
}
