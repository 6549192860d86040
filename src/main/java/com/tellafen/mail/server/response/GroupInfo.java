/*
 * Models a contact group as a tree: each group has a display name, its own contacts and nested
 * subgroups, plus a nullable selected flag. The recursive methods walk that tree depth first, a
 * group's contacts before its subgroups, to collect every user once by email, to gather users
 * marked selected, or to set each contact's selected flag from a given list. Groups move between
 * Android components as Parcelables, with nested groups and contacts written as parcelable arrays.
 */
package com.tellafen.mail.server.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellafen.mail.mime.UserEmailInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupInfo implements Parcelable {

    private String name;//显示名称

    private List<GroupInfo> groups;//下级组信息

    private List<UserEmailInfo> contacts;
    /**
     * Nullable; it is written and read as a Serializable so a null value survives parceling.
     * initSelection and getSelectedUsers work on the contacts' flags, not on this one.
     */
    private Boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<GroupInfo> getGroups() {
        return groups;
    }

    public void setGroups(List<GroupInfo> groups) {
        this.groups = groups;
    }

    public List<UserEmailInfo> getContacts() {
        return contacts;
    }

    public void setContacts(List<UserEmailInfo> contacts) {
        this.contacts = contacts;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, name, groups, contacts, selected, must match the read order in
        // createFromParcel. Null lists are written as empty arrays, so they come back as empty
        // lists, not null.
        dest.writeString(name);
        dest.writeParcelableArray(groups == null ? new Parcelable[0] : groups.toArray(new Parcelable[0]), 0);
        dest.writeParcelableArray(contacts == null ? new Parcelable[0] : contacts.toArray(new Parcelable[0]), 0);
        dest.writeSerializable(selected);
    }

    public static final Parcelable.Creator<GroupInfo> CREATOR=
            new Parcelable.Creator<GroupInfo>(){
                @Override
                public GroupInfo createFromParcel(Parcel source) {
                    GroupInfo att=new GroupInfo();
                    att.setName(source.readString());
                    // The creator's own class loader is used to rebuild the nested elements, and
                    // each element is cast back to the type written at that position, GroupInfo
                    // here and UserEmailInfo below.
                    Parcelable[] ps=source.readParcelableArray(getClass().getClassLoader());
                    List<GroupInfo> gs=new ArrayList<GroupInfo>();
                    for(Parcelable p:ps){
                        gs.add((GroupInfo)p);
                    }
                    att.setGroups(gs);
                    ps=source.readParcelableArray(getClass().getClassLoader());
                    List<UserEmailInfo> cs=new ArrayList<UserEmailInfo>();
                    for(Parcelable p:ps){
                        cs.add((UserEmailInfo)p);
                    }
                    att.setContacts(cs);
                    att.setSelected((Boolean)source.readSerializable());
                    return att;
                }

                @Override
                public GroupInfo[] newArray(int size) {
                    return new GroupInfo[size];
                }

            };

    /**
     * Example: a root with contact a@x and a subgroup with a@x and b@x gives the root's a@x, then
     * b@x; the first contact seen for an email wins, and order follows the depth-first walk.
     */
    public List<UserEmailInfo> getAllUser(){
        List<UserEmailInfo> userEmailInfoes=new ArrayList<UserEmailInfo>();
        Set<String> emails=new HashSet<String>();
        addGroup(this,userEmailInfoes,emails);
        return userEmailInfoes;
    }
    /**
     * The emails set is shared across the whole recursion, so duplicates are dropped across
     * groups, not only within one.
     */
    private void addGroup(GroupInfo group,List<UserEmailInfo> list,Set<String> emails){
        List<UserEmailInfo> infoes=group.getContacts();
        if(infoes!=null){
            for(UserEmailInfo info:infoes){
                if(!emails.contains(info.getEmail())){
                    emails.add(info.getEmail());
                    list.add(info);
                }
            }
        }
        List<GroupInfo> ginfoes=group.getGroups();
        if(ginfoes!=null){
            for(GroupInfo ginfo:ginfoes){
                addGroup(ginfo,list,emails);
            }
        }
    }
    /**
     * Appends to the caller's list instead of returning one; contacts whose flag is null or false
     * are skipped, and contains keeps a contact already in the list from being added twice.
     */
    public void getSelectedUsers(List<UserEmailInfo> users){
        List<UserEmailInfo> infos=getContacts();
        if(infos!=null){
            for(UserEmailInfo info:infos){
                Boolean selected=info.getSelected();
                if(selected!=null&&selected&&!users.contains(info)){
                    users.add(info);
                }
            }
        }
        List<GroupInfo> groups=getGroups();
        if(groups!=null){
            for(GroupInfo group:groups){
                group.getSelectedUsers(users);
            }
        }

    }

    /**
     * Every contact in the tree gets an explicit true or false, replacing any null, depending on
     * whether users contains it; the groups' own selected flags are left unchanged.
     */
    public void initSelection(List<UserEmailInfo> users){
        List<UserEmailInfo> infoes=getContacts();
        if(infoes!=null){
            for(UserEmailInfo info:infoes){
                if(users.contains(info)){
                    info.setSelected(new Boolean(true));
                }else{
                    info.setSelected(new Boolean(false));
                }
            }
        }
        List<GroupInfo> ginfoes=getGroups();
        if(ginfoes!=null){
            for(GroupInfo ginfo:ginfoes){
                ginfo.initSelection(users);
            }
        }
    }

    //clear方法暂时不使用了
    @Deprecated
    public void clear() {
        //需要对联系人选择信息清空
        //清空组selected
        setSelected(null);
        //清空组内选中联系人的selected
        List<UserEmailInfo> userInfos = getContacts();
        if (userInfos != null) {
            for (UserEmailInfo userInfo : userInfos) {
                userInfo.setSelected(null);
            }
        }
        //递归清空子集组中选中联系人的selected
        List<GroupInfo> groupInfos = getGroups();
        if (groupInfos != null) {
            for (GroupInfo groupInfo : groupInfos) {
                groupInfo.clear();
            }
        }
    }
}
