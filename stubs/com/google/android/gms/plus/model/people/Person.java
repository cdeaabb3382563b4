/* Stand-in for the Google+ person model: the member that the sign-in job reads. */
package com.google.android.gms.plus.model.people;

public interface Person {
	String getId();
}
