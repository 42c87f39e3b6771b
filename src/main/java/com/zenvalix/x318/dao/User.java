package com.zenvalix.x318.dao;

import android.os.Parcel;
import android.os.Parcelable;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A user of the app, the signed-in one or another rider, as the server sends it and as the local
 * cache keeps it. Several columns carry other data than their names say; the whole app uses them
 * that way:
 * <ul>
 * <li>{@code email} holds the avatar URL, {@code avatar} the e-mail address;</li>
 * <li>{@code address} holds the personal signature, {@code token} the city shown on the profile;</li>
 * <li>{@code city} is the phone-binding marker: null, "" or "0" means no phone is bound yet;</li>
 * <li>{@code phone} holds the SOS contacts as JSON of {@link com.zenvalix.x318.model.UserModel.Data};</li>
 * <li>{@code remark} is the chat account, {@code lastLoginTime} the user number shown as "ID" and put
 * in the QR code, {@code updateTime} the server's user id.</li>
 * </ul>
 * Users are stored under their server id ({@code id} equals {@code updateTime}), so the to-one
 * relations of the other entities, which hold server user ids, find them.
 */
@Entity
public class User implements Parcelable {

    /** Local key; equal to the server user id. */
    @Id(autoincrement = true)
    private Long id;
    /** Display name. */
    private String name;
    /** Avatar URL. */
    private String email;
    /** E-mail address. */
    private String avatar;
    /** Personal signature. */
    private String address;
    /** Phone-binding marker: null, "" or "0" = no phone bound. */
    private String city;
    /** City name shown on the profile. */
    private String token;
    /** SOS contacts, JSON of model.UserModel.Data. */
    private String phone;
    /** Chat account. */
    private String remark;
    /** 1 = male, 2 = female. */
    private int gender;
    /** Birthday in epoch milliseconds, null when not given. */
    private Long birthday;
    /** User number shown as the ID and encoded in the QR code. */
    private Long lastLoginTime;
    /** Server user id. */
    private Long updateTime;

    public User(Long id, String name, String email, String avatar, String address, String city,
            String token, String phone, String remark, int gender, Long birthday,
            Long lastLoginTime, Long updateTime) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.avatar = avatar;
        this.address = address;
        this.city = city;
        this.token = token;
        this.phone = phone;
        this.remark = remark;
        this.gender = gender;
        this.birthday = birthday;
        this.lastLoginTime = lastLoginTime;
        this.updateTime = updateTime;
    }

    public User() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public Long getBirthday() {
        return birthday;
    }

    public void setBirthday(Long birthday) {
        this.birthday = birthday;
    }

    public Long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(Long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(avatar);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(token);
        dest.writeString(phone);
        dest.writeString(remark);
        dest.writeInt(gender);
        dest.writeValue(birthday);
        dest.writeValue(lastLoginTime);
        dest.writeValue(updateTime);
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            User entity = new User(
                    (Long) in.readValue(Long.class.getClassLoader()),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readInt(),
                    (Long) in.readValue(Long.class.getClassLoader()),
                    (Long) in.readValue(Long.class.getClassLoader()),
                    (Long) in.readValue(Long.class.getClassLoader()));
            return entity;
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
