/*
 * Adds a type string to ApiError that tells a clash on email from one on username, and treats
 * error code -1 as an API timeout.
 */
package net.draveza.objects;

public class RegisterError extends ApiError {

	private String type;
	
	
	public String getType () {
		return type;
	}
	
	
	public void setType (String type) {
		this.type = type;
	}
	
	
	public boolean isDublicateEmailError () {
		return (this.type != null && this.type.equals("email"));
	}
	
	
	public boolean isDublicateUsernameError () {
		return (this.type != null && this.type.equals("username"));
	}

	
	public boolean isApiTimeOutError () {
		return (this.getCode() == -1);
	}
}
