package kr.co.jallalor.swift.sp.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The filter creates one instance at init and uses it for every request.
 */
public interface SpSessionCheckPreProcess {

    /**
     * 전처리 메소드 (필터가 초기화 되면서 전처리 Class가 정의되어 있으면(Classforname) 
     * Swift Filter에서 코드에서 전처리 시점에 이 메소드를 호출한다.)
     *
     * @return boolean true : 이후 처리 진행, false : 이후 처리 중단
     */
    public boolean execute(HttpServletRequest request, HttpServletResponse response);
}
