/*
 * Holds the SDK settings: whether identity info is uploaded, the upload interval, the daily upload
 * cap, debug logging, and two test flags. Settings are set through the nested Builder, which
 * starts from defaults, and build() copies them into a new instance. Most fields are final, but
 * isChangeImei and isSaveSDCard stay mutable. This lets MobileAgentManager.init overwrite just
 * those two on a configuration that is already installed.
 */
package com.vivo.security;

import android.content.Context;

/**
 * Configuration
 */
public final class Configuration {
    /** 用户是否希望开启身份核对接口 **/
    public final boolean isUploadInfo;
    /** 固定多久时间就上传一次数据**/
    public final long checkIdentityInfoMilliseconds;
    /** 一天最大上传次数**/
    public final int dayUploadMaxCount;
    /** 是否开启日志打印**/
    public final boolean writeLogs;
    /** 测试中途更换IMEI时用*/
	public boolean isChangeImei;
    /** 测试是否保存到SDCard*/
    public boolean isSaveSDCard;
    /** Application Context */
    public final Context context;

    /**
     * Copies each builder value once, so changing the builder after build() does not affect this
     * instance.
     */
    private Configuration(Builder builder) {
        this.context = builder.context;
        this.isUploadInfo = builder.isUploadInfo;
        this.checkIdentityInfoMilliseconds = builder.checkIdentityInfoMilliseconds;
        this.dayUploadMaxCount = builder.dayUploadMaxCount;
        this.writeLogs = builder.writeLogs;
        this.isChangeImei = builder.isChangeImei;
        this.isSaveSDCard = builder.isSaveSDCard;
    }

    @Override
    public String toString() {
        // Lists every setting except the context, separated by semicolons. With the defaults it
        // prints
        // "isUploadInfo=false;checkIdentityInfoMilliseconds=300000;dayUploadMaxCount=3;writeLogs=false;isChangeImei=false;isSaveSDCard=false".
        StringBuilder sb = new StringBuilder();
        sb.append("isUploadInfo=").append(isUploadInfo).append(";")
                .append("checkIdentityInfoMilliseconds=").append(checkIdentityInfoMilliseconds).append(";")
                .append("dayUploadMaxCount=").append(dayUploadMaxCount).append(";")
				.append("writeLogs=").append(writeLogs).append(";")
                .append("isChangeImei=").append(isChangeImei).append(";")
                .append("isSaveSDCard=").append(isSaveSDCard);

        return sb.toString();
    }

    /**
     * Builder
     */
    public static class Builder {

        /**
         * Always the application context, never the caller's own context, because the constructor
         * resolves it.
         */
        private Context context;

        // 默认不开启核对身份信息功能
        private boolean isUploadInfo = false;
        // 默认固定时间为 5 分钟
        private long checkIdentityInfoMilliseconds = 300000L;
        // 默认一天最大上传次数
        private int dayUploadMaxCount = 3; 
 		// 默认不输出日志
 		private boolean writeLogs = false;
        // 默认不更换imei
        private boolean isChangeImei = false;
        //默认不写SDCard
        private boolean isSaveSDCard = false;

        /**
         * Dereferences the argument immediately, so a null context throws NullPointerException
         * here. Storing the application context means an Activity passed in is not held by the
         * configuration.
         */
        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }
        
        /**
         * 如果希望上传核对身份信息,那么就调此函数
         * @return Builder
         */
        public Builder isUploadInfo() {
            // A one-way switch: the builder offers no way to turn uploading back off once this is
            // called.
            this.isUploadInfo = true;
            return this;
        }

        /**
         * 设置多久核对一次身份信息
         * 默认间隔为5分钟
         * @param milliseconds 毫秒
         * @return
         */
        public Builder setCheckIdentityInfoTime(long milliseconds) {
            // Stores the value without checking it, so zero or negative intervals reach the
            // configuration as given.
            this.checkIdentityInfoMilliseconds = milliseconds;
            return this;
        }

        /**
         * 设置一天最大次数，默认一天上传3次
         * @param max
         * @return
         */
        public Builder setDayUploadMaxCount(int max) {
            // Not validated either; zero or negative caps are kept as-is.
            this.dayUploadMaxCount = max;
            return this;
        }
        
		/**
         * 设置需要打印日志
         * @return
         */
        public Builder writeDebugLogs() {
            this.writeLogs = true;
            return this;
        }
        /**
         * 设置是否更换IMEI,默认不更换
         * 重要测试接口，除非有需要在测试中途更换imei显示, 否则不要修改
         * @return
         */
        public Builder isChangeImei(boolean isChangeImei) {
            // Unlike the other flag setters, this one takes a value, so it can also set the flag
            // back to false.
            this.isChangeImei = isChangeImei;
            return this;
        }

        /**
         * 设置是否写SDCard
         */
        public Builder isSaveSDCard() {
            this.isSaveSDCard = true;
            return this;
        }

        /**
         * 创建Configuration
         * @return Configuration
         */
        public Configuration build() {
            // Can be called repeatedly; each call returns a separate Configuration built from the
            // builder's current values.
            return new Configuration(this);
        }
    }

}
