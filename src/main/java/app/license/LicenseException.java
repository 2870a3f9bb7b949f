package app.license;

/**
 * Implementation of a license exception
 *
 */
public class LicenseException extends Exception
{

    /**
     * Constructor
     *
     * @param code the application error code
     * @param message the exception message
     */
    public LicenseException( int code, String message )
    {
        super( message );
    }
}
