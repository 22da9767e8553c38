package com.teldelio.meishidr.surprise;

/**
 * 惊喜项单元信息的标签，用于对解析XML，存放惊喜信息的标签。
 * 
 */
public class SurpriseTags {

    // 该类不实现任何方法，只有一些自己定义的标签的常量值
    // 父亲标签
    public static final String SURPRISE_GROUPS = "surpriseGroups";

    // 一个惊喜开始的标签，与一个惊喜结束的标签匹配
    public static final String SURPRISE_GROUP = "surpriseGroup";

    // 惊喜组的ID标签
    public static final String ID = "id";

    // 惊喜的描述
    public static final String DESCRIPTION = "description";

    // 提供惊喜的餐厅ID
    public static final String CAFE_ID = "cafeId";

    // 惊喜的提供方
    public static final String CAFE_NAME = "cafeName";

    // 开始时间
    public static final String BEGIN_DATE = "beginDate";

    // 结束时间
    public static final String END_DATE = "endDate";

    // 惊喜的地址
    public static final String ADDRESS = "address";

    // 惊喜的纬度
    public static final String LAT = "lat";
    
    // 惊喜的经度
    public static final String LON = "lon";

}
