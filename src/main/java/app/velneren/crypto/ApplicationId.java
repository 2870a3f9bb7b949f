/*
 * Empty base class with no members; ServiceCrypto extends it.
 */
package app.velneren.crypto;

public class ApplicationId
{
}
