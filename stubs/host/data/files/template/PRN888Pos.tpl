【在线模版】/ZHUOH/
/CHUCFS/  /Caipm/ x/SHUL/
/KOUW/ /MEMO/
/REMAIN/
/USERID/  /SHIJ/


