/*
 * Writes QR-code images for a content string into a directory resolved from the current web
 * request, and returns the relative path of the written file or null. writeToJpg draws a PNG and
 * can overlay a logo. writeEwmTOOtherImg copies a main image, writes the code to a temporary file,
 * combines the two with QRCodeUtil.encodeOtherImg at width 200 and deletes the temporary file.
 * Both strip slashes from savePath, put it in front of the fixed path and pass the real path
 * through resolveInDir, which rejects names that resolve outside that directory.
 */
package com.velsaro.weixin.util;

import com.velsaro.bean.core.BeanContextHolder;
import com.velsaro.util.TypeConvert;
import com.velsaro.util.logs.LogUtil;
import com.velsaro.util.qrcode.QRCodeUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.aspectj.util.FileUtil;

public class WXQRCode {

	/**
	 * Fixed sub-path under the web root, shared by both methods.
	 */
	private static String path="/wx_pay/pay_ewm/";  //生成的二维码存放地址
	
	
	/**
	 * 生成二维码
	 * @param savePath 	保存基本路径例如：D://   空的话就使用项目跟目录还是使用tomcat样式随意
	 * @param contents 	信息需要转成二维码（String）
	 * @param orderId  	需要于 contents 的jossn 中 body 相同
	 * @param logoPath 	(选填) logo路径（本地真实路径，如果后加logo路径 建议logo图片小一点，我这里会自动进行裁切，像素大的话会有像素平分）
	 * @return 返回使用者需要保存的数据的地址，为空，数据添加失败，报错信息会存在于日志中
	 */
	public String writeToJpg(String savePath,String contents,String orderId,String logoPath){
		//验证参数
		if (TypeConvert.isNull(BeanContextHolder.getRequest(),contents,orderId)) {
			// Returns null when there is no current request, or contents or orderId is empty,
			// since the real path comes from the request.
			return null;
		}
		String relativePath   =  path;
		String fileName= orderId+".png"; //以下单订单号 作为文件名称
		//验证保存的基本路径是否存在，存在的话，加入文件路径
		if (null!=savePath&&savePath.length()>0) {
			if (savePath.contains("/")) {
				//去除 如果有这个符号
				savePath =  savePath.replace("/",  "");
			}
			if (savePath.contains("\\")) {
				
				savePath =  savePath.replace("\\",  "");
			}
			//进行重写加工
			relativePath =  savePath  + path;
		}
		File file;
		try {
			// getRealPath maps the relative path onto the server's file system; resolveInDir
			// throws when orderId would place the file outside it, and null is returned after
			// logging.
			file = resolveInDir(BeanContextHolder.getRequest().getRealPath(relativePath),  fileName);
		} catch (IOException e) {
			LogUtil.error(e.getMessage());
			return null;
		}
		if  (!file.exists()) {
			file.mkdirs();
		}
		//生成二维码
		BufferedImage image =  QRCodeUtil.encodeImg(contents);
		try  {
			// The plain code is written first; with a logo, encodeImgLogo reads that file back and
			// its result overwrites it.
			ImageIO.write(image,  "PNG",  file);
			//如果logo地址存在 进行添加logo， 大小平分，要是小的话 在logo外补白
			if (!TypeConvert.isNull(logoPath)) {						
				File  logoFile  =  new  File(logoPath);	
				ImageIO.write(QRCodeUtil.encodeImgLogo(file,  logoFile),  "PNG",  file);		}
			// The value returned is relative, not the real file-system path.
			return  relativePath  + fileName;
		} 
		catch (IOException e) {
			LogUtil.error(e.getMessage());
			return null;
		} 
		finally  {
			// The image is flushed on every exit, including the failure return.
			image.flush();
		}
	}
	/**
	 * 把二维码添加到其他图片上，例如证书啊等等，这是一个扩展功能，不常用
	 * 如果需要使用其他路径使用，请直接使用 QRCodeUtil.encodeOtherImg(File srcPath, File two, int two_width)方法，其中有详细注解
	 * @param savePath 保存基本路径例如：D://   空的话就使用项目跟目录还是使用tomcat样式随意
	 * @param contents 二维码内存
	 * @param orderId   存的文件名
	 * @param mainPath	主图片地址
	 * @return
	 * @throws IOException
	 */
	public String writeEwmTOOtherImg(String savePath,String contents,String orderId,String mainPath) throws IOException{
		if (TypeConvert.isNull(BeanContextHolder.getRequest(),contents,orderId,mainPath)) {
			return null;
		}
		String relativePath   = path;  //相对路径，指在项目下
		// The output is orderId.jpg, and the code is staged in copy+orderId.jpg.
		String fileName= orderId+".jpg"; //以下单订单号 作为文件名称
		String codeFileName= "copy"+orderId+".jpg";
		//验证保存的基本路径是否存在，存在的话，加入文件路径
		if (null!=savePath&&savePath.length()>0) {
			if (savePath.contains("/")) {
				//去除 如果有这个符号
				savePath =  savePath.replace("/",  "");
			}
			if (savePath.contains("\\")) {
				
				savePath =  savePath.replace("\\",  "");
			}
			//进行重写加工
			relativePath =  savePath  + path;
		}
		File file  =  resolveInDir(BeanContextHolder.getRequest().getRealPath(relativePath), fileName);
		if  (!file.exists()) {
			file.mkdirs();
		}
		//生成临时图片
		BufferedImage image = QRCodeUtil.encodeImg("1");
		try {
			ImageIO.write(image, "jpg", file);
		} catch (IOException e) {
		}
		// mainPath is copied over the placeholder, so the output starts as the main image.
		FileUtil.copyFile(new File(mainPath), file);
		image =  QRCodeUtil.encodeImg(contents);
		File codeFile = resolveInDir(BeanContextHolder.getRequest().getRealPath(relativePath),codeFileName);
		if(!codeFile.exists()) {
			//没有目录新建一个目录
			codeFile.mkdirs();
		}
		try {
			ImageIO.write(image, "jpg", codeFile);
			// The code is drawn onto the main image at width 200 and written back to the same
			// output file.
			image=QRCodeUtil.encodeOtherImg( file,codeFile, 200);
			ImageIO.write(image, "jpg",file);
			//删除临时的纯二维码图片
			codeFile.delete();
			return relativePath+fileName;
		} catch (IOException e) {
			LogUtil.error(e.getMessage());
		}
		return  null;
	}

	private static File resolveInDir(String dirPath, String fileName) throws IOException {
		File file = new File(dirPath, fileName);
		// Both paths are canonicalized, so ".." segments are resolved before comparison. A null
		// dirPath falls back to the current working directory.
		String base = (dirPath == null ? new File("") : new File(dirPath)).getCanonicalPath();
		String target = file.getCanonicalPath();
		// Appending the separator keeps a sibling such as "pay_ewm2" from matching the prefix
		// "pay_ewm".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.startsWith(prefix)) {
			throw new IOException("文件路径超出保存目录: " + fileName);
		}
		return file;
	}
    
}
