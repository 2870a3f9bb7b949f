/*
 * Pairs an access-method ObjectID with a GeneralName location, built either from a SEQUENCE of
 * those two components or from the parts directly, and written back in the same order by toASN1.
 */
package com.normerio.hsjpki.pki.asn1;

public class AccessDescription {
   private ObjectID accessMethod;
   private GeneralName accessLocation;

   public AccessDescription(ASN1 asn) throws ASN1Exception {
      // Only the outer SEQUENCE type is checked; a first component that is not an ObjectID fails
      // at the cast.
      if (!asn.isType(ASN1Type.sequenceType))
         throw new ASN1Exception("No AccessDescription.");
	this.accessMethod = (ObjectID) asn.getComponentAt2(0);
	this.accessLocation = new GeneralName(asn.getComponentAt2(1));
   }

   public AccessDescription(ObjectID accessMethod, GeneralName accessLocation) {
	this.accessMethod = accessMethod;
	this.accessLocation = accessLocation;
   }
   
   public GeneralName getAccessLocation() {
      return this.accessLocation;
   }
   
   public ObjectID getAccessMethod() {
      return this.accessMethod;
   }
   
   public ASN1 toASN1() {
     Constructed constructed = new SEQUENCE();
     constructed.addComponent2(this.accessMethod);
     constructed.addComponent2(this.accessLocation.toAsn1());
     return constructed;
   }

   @Override
   public String toString() {
       StringBuffer buffer = new StringBuffer();
       // Prints the dotted OID followed by its name in parentheses.
       buffer.append("Access Method - " + this.accessMethod.getID() + "(" + this.accessMethod.getName() + "), ");
       buffer.append("Access Position - " + this.accessLocation.toString());
       return buffer.toString();
   }
}
