/*
 * Mutable holder for the sign-up flag, email and password, shared as Config.state.
 */
package au.com.renrorex.certifiedlocal;

class State{
	public boolean isSignup;
	public String email;
	public String password;
	
	public State(){
		
	}
}
