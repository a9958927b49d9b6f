package com.privelix.net;

/**
 * 服务标识接口
 */
public interface IService {
}
