/*
 * Holds the daily life-index texts for one forecast day as twenty-three strings.
 */
package com.NordeNo.data;

public class ExponentInfo {
	public String mZiWaiXian;  //紫外线强度
	public String mShuShiDu;   //舒适度
	public String mWuRan;      //污染条件
	public String mFangShai;   //防晒
	public String mZhongShu;   //中暑
	public String mChuanYi;    //穿衣
	public String mKongTiao;   //空调开启
	public String mXiChe;      //洗车
	public String mDiaoYu;     //钓鱼
	public String mGanMao;     //感冒
    public String mHuaZhuang;  //化妆
    public String mLuXing;     //旅行
    public String mXueYa;      //血压
    public String mChenLian;   //晨练
    public String mJiaoTong;   //交通
    public String mYunDong;    //运动
    public String mYueHui;     //约会
    public String mYuSan;      //雨伞
    public String mLuKong;     //路空
    public String mYeShengHuo; //夜生活
    public String mGuangJie;    //逛街
    public String mMeiFa;      //美发
    public String mHuaChuan;   //划船

    
    
    /**
     * Every field starts as an empty string, so readers can display or compare them without null
     * checks.
     */
    public ExponentInfo() {
    	mZiWaiXian = "";
    	mShuShiDu = "";
    	mWuRan = "";
    	mFangShai = "";
    	mZhongShu = "";
    	mChuanYi = "";
    	mKongTiao = "";
    	mXiChe = "";
    	mDiaoYu = "";
    	mGanMao = "";
    	mHuaZhuang = "";
    	mLuXing = "";
    	mXueYa = "";
    	mChenLian = "";
    	mJiaoTong = "";
    	mYunDong = "";
    	mYueHui = "";
    	mYuSan = "";
    	mLuKong = "";
    	mYeShengHuo = "";
    	mGuangJie = "";
    	mMeiFa = "";
    	mHuaChuan = "";
    }
}
