/*
 * Carries an HTTP failure's message, response body and status code, and pulls a server error code
 * out of the body when it has one.
 */
package se.prirevo.app.network;

import org.json.JSONException;
import org.json.JSONObject;

import se.prirevo.app.util.Logger;

public class HttpException extends Exception
{
    private String body;
    private int    statusCode;
    private int errorCode = -1;

    public HttpException( String message, String body, int statusCode )
    {
        super( message );

        this.body = body;
        this.statusCode = statusCode;
        try
        {
            // For a body like {"errors":{"code":12}} errorCode becomes 12; a non-JSON body or a
            // missing key throws JSONException, which is logged and leaves -1.
            JSONObject jsonBody = new JSONObject( body );
            JSONObject errors = jsonBody.getJSONObject( "errors" );
            errorCode = errors.getInt( "code" );
        }
        catch (JSONException e)
        {
            Logger.log( "there were no server error code in exception message" );
        }
    }

    public String getBody()
    {
        return this.body;
    }

    public int getStatusCode()
    {
        return this.statusCode;
    }

    public int getErrorCode()
    {
        return this.errorCode;
    }
}
