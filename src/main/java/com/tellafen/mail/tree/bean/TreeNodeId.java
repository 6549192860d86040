package com.tellafen.mail.tree.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**  
 * @描述:@interface的用法,及元标签的使用
 */
@Target(ElementType.FIELD)//Target指定了注解要使用的地方 ，这里表示注解只用在Field字段上
@Retention(RetentionPolicy.RUNTIME)//Retention则指定了注解运行时是否存在
public @interface TreeNodeId
{

}
