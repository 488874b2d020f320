/*
 * One conversation member, as parsed from the server's member list.
 */
package app.optional.im;

public class MemberEntity {
    public String conversationId;
    public long uid;
    public int role;
    public String alias;
}
